/*
 * Uploads a local file as a document in one of two modes and lets the user choose how to handle a
 * file the uploader reports on. The constructor picks either the multi-thread or single-thread
 * uploader instance and gives it the callback handler. Every later call branches on the same flag.
 * upload builds a DocVO from the file and looks up the server asynchronously. Once a URL is known,
 * it hands the document and a mode-callback handler to the chosen uploader's checkUploader.
 * showUploadDialog builds a prompt by message code whose buttons call back into selectUploadMode,
 * and cancelUpload resolves the server the same way before asking the uploader to cancel.
 */
package com.huawei.mjet.request.upload.bktransmission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.huawei.mjet.common.CR;
import com.huawei.mjet.common.LogTools;
import com.huawei.mjet.datastorage.MPPreferences;
import com.huawei.mjet.request.upload.bktransmission.multiThread.MPUploader;
import com.huawei.mjet.request.upload.bktransmission.singleThread.MPSingleUploader;
import com.huawei.mjet.utility.MPEdmUtility;
import com.huawei.mjet.utility.MPUtility;

import java.io.File;
import java.util.UUID;

public class BkFileUploader {
    final String              tag              = getClass().getSimpleName();
    private MPUploader        multiUploader;
    private MPSingleUploader  singleUploader;
    /**
     * Used as the mode callback whenever the caller has not set one with setUploadModeCallback.
     */
    private Handler           internalHandler  = new UploaderHandler(this);
    /**
     * Once defaulted to internalHandler inside upload it keeps that value, so a later non-null
     * setUploadModeCallback call is still needed to replace it.
     */
    private Handler           uploadCallback;
    /**
     * May be null. It is given to the uploader at construction and also receives the start message
     * in upload.
     */
    private Handler           callbackHandler;
    Context                   context;
    /**
     * The mode listeners read this at click time rather than when the dialog is built, so it must
     * hold the document before a dialog button is pressed.
     */
    DocVO currentDoc = null;
    /**
     * Fixed at construction. Exactly one of multiUploader and singleUploader is assigned to match
     * it, so the other stays null.
     */
    private boolean           useMultiThread   = false;
    /**
     * One shared instance serves both the reupload dialog and the reupload button of the resume
     * dialog.
     */
    DialogInterface.OnClickListener reuploadListener = new UploadModeListener(this);
    
    public BkFileUploader(Context context) {
        this(context, null);
    }
    
    public BkFileUploader(Context context, Handler handler) {
        this(context, false, handler);
    }
    
    /**
     * 
     * BkFileUploader:(BkFileUploader 构造函数). <br/>
     *
     * @param context   
     * @param useMultiThread 是否使用多线程上传
     * @param callbackHandler   回调
     */
    public BkFileUploader(Context context, boolean useMultiThread, Handler callbackHandler) {
        super();
        this.context = context;
        this.useMultiThread = useMultiThread;
        this.callbackHandler = callbackHandler;
        if (useMultiThread) {
            multiUploader = MPUploader.getInstance(context);
            multiUploader.setCallbackHandler(callbackHandler);
        } else {
            singleUploader = MPSingleUploader.getInstance(context);
            singleUploader.setCallbackHandler(callbackHandler);
        }
    }
    
    /**
     * 设置上传模式回调，传入null时不生效
     * @param uploadCallback    
     */
    public void setUploadModeCallback(Handler uploadCallback) {
        if (uploadCallback != null) {
            this.uploadCallback = uploadCallback;
        }
    }
    
    /** 
     * 使用默认的系统名称和文档类型上传
     */
    public void upload(final String filePath) {
        // Passes "HTM" as the system name and "hw_isc_logistics" as the document type.
        upload(filePath, "HTM", "hw_isc_logistics");
    }
    /**
     * upload:上传文档
     * 
     * @param filePath
     *            上传路径
     * @param systemName
     *            业务系统名称
     * @param docType
     *            文档类型
     */
    public void upload(final String filePath, final String systemName, final String docType) {
        // A missing file is only logged: no callback message is sent and no server lookup starts.
        final File file = new File(filePath);
        if (file.exists()) {
            final DocVO vo = new DocVO();
            vo.setFilePath(file.getAbsolutePath());
            // A fresh random key is made on each call, so uploading the same path twice yields two
            // different business keys.
            String uuid = UUID.randomUUID().toString();
            vo.setHw_business_key(uuid);
            vo.setHw_user_id(MPUtility.getCurrentUser(context));
            vo.setHw_system_name(systemName);
            // Size is stored as a decimal string, e.g. a 2048-byte file gives "2048".
            vo.setHw_doc_size(file.length() + "");
            vo.setHw_doc_name(file.getName());
            vo.setHw_doc_type(docType);
            // Sent before the server lookup, so the caller is told as soon as the file is found to
            // exist.
            if (callbackHandler != null) {
                callbackHandler.sendEmptyMessage(16777249);
            }
            // An empty name leaves the stored preference untouched, while any other name
            // overwrites it.
            if (!systemName.equals("")) {
                MPPreferences.save(context, "mjet_preferences", "mjet_edm_system_name", systemName);
            }

            // The lookup reports back through this handler, so everything below runs later, after
            // upload has already returned.
            MPEdmUtility.readEDMServer(context, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Message codes other than success or failure leave the URL empty, which only
                    // logs an error and skips the upload.
                    String serviceUrl = "";
                    switch (msg.what) {
                    // A failed lookup still uploads, using the default server.
                    case MPEdmUtility.GET_SERVER_ADDRESS_FAILED: // 默认深圳服务器
                        serviceUrl = MPEdmUtility.DEFAULT_SERVER;
                        vo.setHw_server_name("ShenZhen");
                        break;
                    case MPEdmUtility.GET_SERVER_ADDRESS_SUCCESS:
                        MPEdmUtility.ServerModel model = (MPEdmUtility.ServerModel) msg.obj;
                        serviceUrl = model.url;
                        vo.setHw_server_name(model.servername);
                        break;
                    default:
                        break;
                    }
                    if (serviceUrl.equals("")) {
                        LogTools.e(tag, "upload serviceUrl is null!!!!");
                    } else {
                        vo.setServiceURL(serviceUrl);
                        if (uploadCallback == null) {
                            uploadCallback = internalHandler;
                        }
                        if (useMultiThread) {
                            multiUploader.checkUploader(vo, uploadCallback);
                        } else {
                            singleUploader.checkUploader(vo, uploadCallback);
                        }
                        super.handleMessage(msg);
                    }
                }
            });

        } else {
            LogTools.e(tag, filePath + " not exists!!!!");
        }
    }
    
    void handleUploadResult(int what) {
        showUploadDialog(what);
    }
    
    /**
     * 根据类型弹出上传提示对话框，界面已关闭时不弹出
     * 
     * @param type 对话框类型
     */
    void showUploadDialog(int type) {
        // The dialog is skipped only when the context is an Activity that is finishing. A
        // non-Activity context always gets the dialog.
        if (!(context instanceof Activity) || !((Activity) context).isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // Every dialog type gets this cancel button, which only dismisses.
            builder.setNegativeButton(CR.getStringsId(context, "mjet_cancel"), new DismissListener(this));
            switch (type) {
            // Unknown codes fall to default and still show a dialog with no title and only the
            // cancel button.
            case 16777232:
                builder.setTitle(CR.getStringsId(context, "mjet_fileupload_title"));
                builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"),
                        new FirstModeClickListener(this));
                break;
            case 16777233:
                builder.setTitle(CR.getStringsId(context, "mjet_fileupload_reupload_title"));
                builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"), reuploadListener);
                break;
            case 16777234:
                builder.setTitle(CR.getStringsId(context, "mjet_fileupload_cacel_upload_title"));
                builder.setPositiveButton(CR.getStringsId(context, "mjet_alert_dialog_ok"),
                        new SecondModeClickListener(this));
                break;
            // This is the only type with two choices: resume, or reupload through the shared
            // listener.
            case 16777235:
                builder.setTitle(CR.getStringsId(context, "mjet_fileupload_title"));
                builder.setPositiveButton(CR.getStringsId(context, "mjet_fileupload_resume_btn"),
                        new ThirdModeClickListener(this));
                builder.setNeutralButton(CR.getStringsId(context, "mjet_fileupload_reupload_btn"),
                        reuploadListener);
                break;
            default:
                break;
            }
            builder.create();
            builder.show();
        }
    }
    
    /**
     * Passes the selected upload mode for the document to the active uploader.
     * 
     * @param mode
     * @param doc
     */
    protected void selectUploadMode(int mode, DocVO doc) {
        // Routes to whichever uploader was created for the flag, since the other field is null.
        if (useMultiThread) {
            multiUploader.selectUploadMode(mode, doc);
        } else {
            singleUploader.selectUploadMode(mode, doc);
        }
    }

    /**
     * 取消该路径指定的bktransmission
     * 
     * @param context 
     * 上下文环境  
     * @param path 
     * 文件绝对路径
     */
    public void cancelUpload(final Context context, final String path) {
        // Existence is checked only inside the lookup callback, so a file deleted meanwhile is
        // caught there.
        final File file = new File(path);
        MPEdmUtility.readEDMServer(context, new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String url = "";
                switch (msg.what) {
                case MPEdmUtility.GET_SERVER_ADDRESS_FAILED: // 默认深圳服务器
                    url = MPEdmUtility.DEFAULT_SERVER;
                    break;
                case MPEdmUtility.GET_SERVER_ADDRESS_SUCCESS:
                    MPEdmUtility.ServerModel model = (MPEdmUtility.ServerModel) msg.obj;
                    url = model.url;
                    break;
                default:
                    break;
                }
                // A missing file is reported before an empty URL, even when the lookup also
                // failed.
                if (!file.exists()) {
                    LogTools.e(tag, path + " not exists!!!!");
                } else if (url.equals("")) {
                    LogTools.e(tag, "upload serviceUrl is null!!!!");
                } else {
                    // Unlike upload, this document carries only URL, path, size and user, with no
                    // business key, name or type.
                    DocVO vo = new DocVO();
                    vo.setServiceURL(url);
                    vo.setFilePath(path);
                    vo.setHw_doc_size(file.length() + "");
                    vo.setHw_user_id(MPUtility.getCurrentUser(context));
                    if (useMultiThread) {
                        multiUploader.cancelUpload(vo);
                    } else {
                        singleUploader.cancelUpload(vo);
                    }
                    LogTools.i("----BkFileUploader----", "" + file.getName() + " 取消上传成功");
                    super.handleMessage(msg);
                }
            }
        });
    }
}
