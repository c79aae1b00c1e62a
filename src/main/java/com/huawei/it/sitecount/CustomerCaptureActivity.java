/*
 * Barcode scanner screen that routes each decoded string by the integer "type" extra read once in
 * onCreate. For the barcode-scan type it passes every decode to a ScanOperation built from the
 * SiteDetail extra. For the site types it accepts only strings starting with "||||" and parses
 * them into a SiteDetail. It then either returns that detail to the caller, opens the count or
 * sign screen for a matching local record, or sends it on to the download screen.
 */
package com.huawei.it.sitecount;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.sitesign.SiteSubmitActivity;
import com.huawei.it.utils.ParserSNUtil;
import com.huawei.it.utils.ScanOperation;
import com.huawei.mjet.barcode.CaptureActivity;

// 重写CaptureActivity类
public class CustomerCaptureActivity extends CaptureActivity {
    private SiteDetail siteDetail;
    // 扫描操作
    private ScanOperation operation;
    private int type = 0;
    public static final int TYPE_SCAN_BARCODE = 1;
    public static final int TYPE_SITE_INFO = 2;
    public static final int TYPE_SITE_INFO_SIGN = 3;
    public static final int TYPE_SITE_INFO_REPLACE = 4;
    public static final int TYPE_DOWNLOAD_SITE_COUNT = 5;
    public static final int TYPE_DOWNLOAD_SITE_SIGN = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra gives -1, which matches no case, so decodes then go straight to the base
        // class.
        type = getIntent().getIntExtra("type", -1);
        // Only the barcode-scan type builds operation; for every other type siteDetail and
        // operation stay null and are never read.
        switch (type) {
            case TYPE_SCAN_BARCODE:
                siteDetail = (SiteDetail) getIntent().getSerializableExtra("siteDetail");
                operation = new ScanOperation(this, siteDetail, null);
                break;
        }

    }

    // 扫描成功回调方法
    @Override
    protected void bulkDecodeSucceed(String decodeString) {
        switch (type) {
            case TYPE_SCAN_BARCODE: {
                // Each successful decode is applied to the SiteDetail received in onCreate; the
                // activity stays open for further scans.
                operation.updateSNData(decodeString, true, "1.0");
            }
        break;
            case TYPE_SITE_INFO:
                // 扫描站点信息
            case TYPE_SITE_INFO_SIGN:
                // 扫描站点签入
            case TYPE_SITE_INFO_REPLACE:
                // 扫描主框信息
            case TYPE_DOWNLOAD_SITE_COUNT:
                // 下载站点任务_站点盘点
            case TYPE_DOWNLOAD_SITE_SIGN:
                // 下载站点任务_站点签入
                if (decodeString == null || "".equals(decodeString) || !decodeString.startsWith("||||")) {
                    return;
                }
                jump(decodeString);
                // The activity finishes even when parsing fails and jump does nothing; the base
                // callback still runs after finish.
                finish();
                break;
        }
        super.bulkDecodeSucceed(decodeString);
    }

    private void jump(String result) {
        SQLiteDBManipulator db = new SQLiteDBManipulator(this);
        // A null parse result means no result is set and nothing is started.
        SiteDetail s = ParserSNUtil.perserSiteInfo(result);
        if(s != null){
            // The replace type returns the parsed detail directly without consulting the local
            // database.
            if(type == TYPE_SITE_INFO_REPLACE){
                // 更新主框
                Intent intent = new Intent();
                intent.putExtra("SiteDetail", s);
                setResult(RESULT_OK, intent);
            }else{
                SiteDetail siteDetail = db.querySiteDetial(s);
                if(siteDetail == null){
                    // With no local record, the info and sign types open the download screen with
                    // intentCode 3 or 4. The two download types instead hand the same intent back
                    // as the result, without starting it.
                    Intent intent = new Intent(this, SiteDownloadFragment.class);
                    intent.putExtra("SiteDetail", s);
                    switch (type) {
                        case TYPE_SITE_INFO:
                            // 扫描站点信息
                            intent.putExtra("intentCode", 3);
                            startActivity(intent);
                            break;
                        case TYPE_SITE_INFO_SIGN:
                            // 扫描站点签入
                            intent.putExtra("intentCode", 4);
                            startActivity(intent);
                            break;
                        case TYPE_DOWNLOAD_SITE_COUNT:
                        case TYPE_DOWNLOAD_SITE_SIGN:
                            setResult(RESULT_OK, intent);
                            break;
                    }
                }else{
                    switch (type) {
                        case TYPE_SITE_INFO:
                            // 扫描站点信息
                            startSiteCount(siteDetail);
                            break;
                        case TYPE_SITE_INFO_SIGN:
                            // 扫描站点签入
                            startSign(siteDetail);
                            break;
                        case TYPE_DOWNLOAD_SITE_COUNT:
                            // A result code of -2 tells the caller the site already existed
                            // locally before the count or sign screen opens.
                            setResult(-2);
                            // 下载站点任务_站点盘点
                            startSiteCount(siteDetail);
                            break;
                        case TYPE_DOWNLOAD_SITE_SIGN:
                            setResult(-2);
                            // 下载站点任务_站点签入
                            startSign(siteDetail);
                            break;
                    }
                }
            }
        }
    }

    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Any message sent to this handler runs jump on a fixed "||||"-prefixed string and
            // closes the screen.
            jump("||||DN-DDE11311250001"
                    + "||||PJ-5519916||||CN-000764131304AA||||SI-RLAO||||PS-||||ID-||||");
            finish();

        };
    };
    /**
     * 站点签入
     *
     * @Title: startSign
     */
    private void startSign(SiteDetail siteDetail) {
        Intent i = new Intent(this, SiteSubmitActivity.class);
        // The sign screen reads the record under the "site" key, unlike the "SiteDetail" key used
        // elsewhere.
        i.putExtra("site", siteDetail);
        startActivity(i);
    }

    /**
     * 跳转到站点盘点界面
     *
     * @param s
     * @Title: startSiteCount
     */
    private void startSiteCount(SiteDetail s) {
        Intent i = new Intent(this, SiteCountActivity.class);
        // isAdd is false because the record already exists locally.
        i.putExtra("isAdd", false);
        i.putExtra("SiteDetail", s);
        startActivity(i);
    }

}
