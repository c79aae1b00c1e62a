package com.huawei.mjet.utility;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.huawei.mjet.barcode.CaptureActivity;
import com.huawei.mjet.common.Commons;
import com.huawei.mjet.common.Contant;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.common.ServiceUrl;
import com.huawei.mjet.datastorage.MPPreferences;
import com.huawei.mjet.datastorage.MPShareStorage;
import com.huawei.mjet.geo.GeoLocation;
import com.huawei.mjet.geo.GeoLocationDelegate;
import com.huawei.mjet.insight.InsightManager;
import com.huawei.mjet.insight.InsightSyncService;
import com.huawei.mjet.login.LoginActivity;
import com.huawei.mjet.request.upload.EDMFileUpload;
import com.huawei.mjet.social.WeiboShareTask;
import com.huawei.mjet.system.MPW3UpgradeDeal;
import com.huawei.mjet.video.VideoActivity;

import java.io.File;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.vudroid.pdfdroid.PdfViewerActivity;

/**Provide all m+ utility interfaces.*/
public class MPUtility {
    /**
     * this key is using to indicate if force the user to login
     */
    public static final String LOGIN_NOT_FORCE = "login_not_force";
    
    /**the request code used to recognize barcode plugin*/
    public static final int REQUEST_BARCODE = 0x10000610;
    /**the request code used to recognize video plugin*/
    public static final int REQUEST_VIDEO = 0x10000611;
    /**the request code used to recognize pdfreader plugin*/
    public static final int REQUEST_PDF = 0x10000612;
    /**the request code used to recognize bulk barcode*/
    public static final int REQEUST_BARCODE_IN_BULK_MODE = 0x10000613;
    
    /**the launch of  m+ barcode plugin.*/
    public static void barcode(Context context){
        barcode(context, CaptureActivity.class);
    }
    
    /**
     * The context must be an Activity because of the cast below. A null cls falls back to
     * CaptureActivity, and the scan result comes back to onActivityResult with REQUEST_BARCODE.
     */
    public static void barcode(Context context, Class<?> cls){
        Class<?> toLaunch = cls == null ? CaptureActivity.class : cls;
        Intent intent = new Intent(context, toLaunch);
        ((Activity) context).startActivityForResult(intent, REQUEST_BARCODE);
    }
    
    /**the launch of  m+ barcode plugin in bulk mode.
     * @param context the context.
     */
    public static void barcodeInBulkMode(Context context){
        barcodeInBulkMode(context, CaptureActivity.class);
    }
    
    /**the launch of bulk barcode with a given activity class.
     * @param context the context.
     * @param cls the activity to launch, CaptureActivity if null.
     *  @see barcodeInBulkMode(Context context).*/
    public static void barcodeInBulkMode(Context context, Class<?> cls){
        Class<?> toLaunch = cls == null ? CaptureActivity.class : cls;
        Intent intent = new Intent(context, toLaunch);
        // Marks the scan as bulk. The result is told apart from a single scan only by the request
        // code REQEUST_BARCODE_IN_BULK_MODE.
        intent.putExtra("isBulkMode", true);
        ((Activity) context).startActivityForResult(intent, REQEUST_BARCODE_IN_BULK_MODE);
    }
    
    /**the launch of  m+ pdf reader plugin.
     * @param context the context.
     * @param url pdf file url.
     */
    public static void pdfreader(Context context, String url){
        Intent intent = new Intent();
        intent.putExtra("fileName", "PDF NAME");
        intent.putExtra("fileUrl", url);
        intent.setClass(context, PdfViewerActivity.class);
        ((Activity) context).startActivityForResult(intent, REQUEST_PDF);
    }
    
    /**
     * Opens VideoActivity, which reads the URL from the "VideoUrl" extra. The context must be an
     * Activity, and the result comes back with REQUEST_VIDEO.
     */
    public static void videoView(Context context, String videoUrl){
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("VideoUrl", videoUrl);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ((Activity) context).startActivityForResult(intent, REQUEST_VIDEO);
    }

    /**This is to get current cell geo-location information for mobile device.
     * @param context.
     * @param listener.
     * @param parameters.
     */
    public static void geoLocation(Context context, GeoLocationDelegate listener, HashMap<String, Object> parameters){
        GeoLocation geo = new GeoLocation(context, listener, parameters);
        geo.getCurrentLocation();
    }
    
    /**this method is used to open the login page.
     * @param context.
     */
    public static void openLogin(Context context,  Map<String, Object> parameters) {
        //before open login ui, clear login info first.
        Commons.clearCookies(context, false);
        // There are two routes. With uniportal, a login activity inside this app opens (the
        // configured class, else LoginActivity). Without it, an external app is reached through
        // the openw3m scheme. NEW_TASK lets a non-Activity context start the in-app page.
        Intent intent = null;
        Boolean isUniportal = Commons.isUniportal(context);
        if (isUniportal) {
            // to implement self login ui.
            Class<?> topClass = Commons.getClassFromConfig(context,
                    Contant.LOGIN_CLASS_NAME);
            if (topClass != null) {
                intent = new Intent(context, topClass).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            } else {
                intent = new Intent(context, LoginActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        } else {
            MPShareStorage.save(context, "language",
                    Commons.getLanguage(context));
            intent = new Intent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setAction(Intent.ACTION_VIEW);
            Uri data = Uri.parse("openw3m://mobile.example");
            intent.putExtra("target", "loginw3");
            intent.putExtra("url", "openApp://app.example");
            intent.setData(data);
        }
        
        // Only the String "1" gives true. Any other non-null value, Boolean true or Integer 1
        // included, puts false. Without the key no extra is added.
        if(parameters != null && parameters.get(LOGIN_NOT_FORCE) != null) {
            Object temp = parameters.get(LOGIN_NOT_FORCE);
            intent.putExtra(LOGIN_NOT_FORCE, "1".equals(temp));
        }
        
        // Start failures are swallowed. Only ActivityNotFoundException outside uniportal shows the
        // upgrade dialog, meaning no app handles the openw3m scheme.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException && !isUniportal) {
                MPW3UpgradeDeal.getInstance()
                        .showUpdateDialog(context);
            }
        }
    }
    
    public static void openW3m(Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri data = Uri.parse("openw3m://mobile.example");
        intent.setData(data);

        // A missing handler for the openw3m scheme shows the upgrade dialog; other failures are
        // dropped.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            if (e instanceof ActivityNotFoundException) {
                MPW3UpgradeDeal.getInstance().showUpdateDialog(context);
            }
        }

    }

    /** To share a message to Weibo. */
    public static void weibo(Context context, String msg){
        Map<String, String> entity = new HashMap<String, String>();
        entity.put("body", msg);
        WeiboShareTask task = new WeiboShareTask(context, entity);
        Commons.cancelAsyncTask(task);
        String url = ServiceUrl.getFeedbackUrl(context);
        task.execute(url);
    }
    
    /**change the app language.*/
    @SuppressWarnings("deprecation")
    public static void changeSystemLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        // Maps "zh" to the Locale.CHINESE constant and any other tag to a new Locale, so "en"
        // saves "en". The saved value is the locale's string, not the raw argument.
        if (Locale.CHINESE.toString().equals(language)) {
            config.locale = Locale.CHINESE;
        } else {
            config.locale = new Locale(language);
        }
        // This changes the resources of this process only. Text already on screen keeps the old
        // language until it is loaded again.
        resources.updateConfiguration(config, null);
        Commons.saveLanguage(context, config.locale.toString());
    }
    
    /**sets whether to use an open proxy.*/
    public static void changeSystemUseOpenPoxy(Context context,
            boolean isUseOpenPoxy) {
        MPPreferences.save(context, "mjet_preferences",
                "use_open_proxy", isUseOpenPoxy);
    }
    
    /**
     * Debug mode switches to the test host; otherwise the fixed production host is returned.
     */
    public static String getProxy(Context context) {
        String result = "http://mobile.example";
        if (Commons.isDebugMode(context)) {
            result = "http://proxy-test.example";
        }
        return result;
    }
    
    /**get the telephone number.
     * please set the permission in AndroidManifest.xml:<br>
     * <uses-permission android:name="android.permission.READ_PHONE_STATE" /><br>
     * @param context.
     * @return the mobile phone number.
     */
    public static String getPhoneNumber(Context context) {
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        // May return null or an empty string when the SIM does not store the number.
        String phoneSequence = tm.getLine1Number();
        return phoneSequence;
    }
    
    /***
     * EDM文件上传功能。
     * @param context the context.
     * @param filePath file path.
     * @param handler the response data.*/
    public static void EDMUpload(Context context, String filePath, Handler handler) {
        File file = new File(filePath);
        try {
            // A missing file is only logged. The handler receives nothing, so the caller gets no
            // reply.
            if (file.exists()) {
                String docName = file.getName();
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("hw_doc_name", docName);// 第一个参数,文件名
                params.put("hw_doc_version", "V1");// 第二个参数，版本号
                params.put("uplaodFile", file);// 文件
                params.put("hw_system_name", "HTM");
                EDMFileUpload edmFileUpload = new EDMFileUpload(context);
                edmFileUpload.upload(ServiceUrl.getUploadUrl(context),
                        params, handler);
            } else {
                LogTools.e("--EDMUpload--", filePath + " not found!!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //MEAP功能
    /* add the meap log item */
    public static void meapLog(Context context, String item) {
        InsightManager.getInstance(context).addItem(item);
    }

    /* send the meap logs*/
    public static void sendMeapLog(Context context){
        InsightSyncService.checkAndStartSync(context);
    }

    /**
     * Returns "" when no login has been stored.
     */
    public static String getCurrentUser(Context context) {
        //返回最近一次登录成功的帐号
        return MPPreferences.read(context, "mjet_preferences", "current_login_user", "");
    }
    
    public static void logout(Context context) {
        //清空密码（不修改帐号）
        SharedPreferences setting = context.getSharedPreferences("mjet_preferences", Context.MODE_APPEND);
        SharedPreferences.Editor editor = setting.edit();
        editor.putString("user_password", "");
        editor.commit();
        
        //清除cookies
        Commons.clearCookies(context, true);
        // Null parameters mean no LOGIN_NOT_FORCE extra. openLogin clears cookies once more before
        // opening the page.
        openLogin(context, null);
    }
}
