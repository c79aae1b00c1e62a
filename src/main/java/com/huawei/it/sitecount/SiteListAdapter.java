/*
 * Binds a list of SiteDetail records to list rows and gives every row's menu icon one shared popup
 * menu. getView fills a recycled row holder. Each row's menu click stores that row's record and
 * created flag in currentSiteDetail and isCreated, relabels the popup and shows it. The popup's
 * click listener then reads those stored fields to start an activity or call the delete callback,
 * so a row click must come before any popup item click. flag picks counting mode (0: status icons,
 * a progress count read from the database, a reset button) or signing mode (1: status hidden).
 */
package com.huawei.it.sitecount;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.sitesign.SiteSubmitActivity;

import java.util.List;

/**
 * ListView adapter for showing data.
 */
public class SiteListAdapter extends BaseAdapter {

    /**
     * Screen metrics, read once in the constructor; used to size the popup by density and to
     * decide whether it opens below or above the clicked icon.
     */
    private DisplayMetrics dm;

    /**
     * flag marks how the list is used.
     * if flag is set to 0, the list is used for site counting
     * if flag is set to 1, the list is used for site signing
     */
    private int flag = 0;
    private List<SiteDetail> siteDetails;
    private Context mContext;
    /**
     * One popup and its three item views serve every row; rows change their text but never build
     * new ones.
     */
    private PopupWindow pw;
    private TextView startcount, siteinfo, delete;
    private SQLiteDBManipulator db;
    private DeleteCallback callback;
    private LinearLayout menu_view;
    /**
     * Set by a row's menu click just before the popup opens, and read later by viewclick.
     */
    private SiteDetail currentSiteDetail;

    /**
     * Copy of the chosen record's created flag, taken at the same moment as currentSiteDetail.
     */
    private int isCreated;

    // pop up window listener
    OnClickListener viewclick = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The popup is dismissed before the switch, so it closes even for an id no case
            // handles.
            pw.dismiss();
            switch (v.getId()) {
            case R.id.start_count:
                if (flag == 0) {
                    Intent intent = new Intent(mContext,
                            SiteCountActivity.class);
                    intent.putExtra("isAdd", false);
                    intent.putExtra("SiteDetail", currentSiteDetail);
                    mContext.startActivity(intent);
                } else {
                    Intent i = new Intent(mContext, SiteSubmitActivity.class);
                    i.putExtra("site", currentSiteDetail);
                    mContext.startActivity(i);
                }
                break;
            case R.id.site_info:
                // Because && binds tighter than ||, this reads: isCreated is 0, or signing mode,
                // or (non-empty CES id and created flag 1). Example: a counting-mode site with
                // isCreated 1 and an empty CES id fails all three and opens SiteDownloadFragment
                // with intentCode 5. The row click labels exactly that case with input_siteinfo.
                if (isCreated == 0 || flag == 1
                        || !("".equals(currentSiteDetail.getCesSiteId()))
                        && currentSiteDetail.getIsCreated() == 1) {
                    Intent i = new Intent(mContext, SiteDetailActivity.class);
                    i.putExtra("SiteDetail", currentSiteDetail);
                    mContext.startActivity(i);
                } else {
                    Intent i = new Intent(mContext, SiteDownloadFragment.class);
                    i.putExtra("SiteDetail", currentSiteDetail);
                    i.putExtra("intentCode", 5);
                    mContext.startActivity(i);
                }
                break;
            case R.id.site_delete:
                // With no callback the delete item does nothing, and the adapter never removes the
                // record from siteDetails itself.
                if (callback != null) {
                    callback.deleteSite(currentSiteDetail);
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Constructor for SiteListAdapter.
     *
     * @param context      the context using the adapter
     * @param siteDetaiils the data source
     * @param flags        0 means site counting, 1 means site signing
     * @param cb           deleteSite call back
     */
    public SiteListAdapter(Context context, List<SiteDetail> siteDetaiils,
            int flags, DeleteCallback cb) {
        this.mContext = context;
        siteDetails = siteDetaiils;
        flag = flags;
        callback = cb;
        // The popup, database helper and metrics are created once here and reused for every row
        // and every click.
        pw = new PopupWindow(context);
        db = new SQLiteDBManipulator(mContext);
        dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);

        View v = View.inflate(mContext, R.layout.sitelist_popupwindow_layout,
                null);
        startcount = (TextView) v.findViewById(R.id.start_count);
        siteinfo = (TextView) v.findViewById(R.id.site_info);
        delete = (TextView) v.findViewById(R.id.site_delete);
        menu_view = (LinearLayout) v.findViewById(R.id.contextView);

        startcount.setText(this.mContext.getString(R.string.start_sitecount));
        delete.setText(this.mContext.getString(R.string.delete));

        startcount.setOnClickListener(viewclick);
        siteinfo.setOnClickListener(viewclick);
        delete.setOnClickListener(viewclick);
        pw.setOutsideTouchable(true);
        pw.setContentView(v);
        pw.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Height starts at 240 and is then replaced by density: 320 from 320 dpi up, 120 at or
        // below 120 dpi, otherwise the dpi value itself, and 435 from 400 dpi up. Example: 240 dpi
        // gives 240; 480 dpi first gives 320, then 435.
        pw.setHeight(240);
        Log.d("dm", dm.densityDpi + "<>" + dm.heightPixels);
        if (dm.densityDpi >= 320) {
            pw.setHeight(320);
        } else if (dm.densityDpi <= 120) {
            pw.setHeight(120);
        } else {
            pw.setHeight(dm.densityDpi);
        }
        if (dm.densityDpi >= 400) {
            pw.setHeight(435);
        }
        // ColorDrawable(0) is fully transparent, so only menu_view's own background drawable is
        // visible.
        pw.setBackgroundDrawable(new ColorDrawable(0));
        pw.setFocusable(true);
    }

    @Override
    public int getCount() {
        return siteDetails.size();
    }

    @Override
    public Object getItem(int position) {
        return siteDetails.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Hold hold = null;
        // A row is inflated only when no recycled view is passed in. The Hold tag caches its child
        // views so recycled rows skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.site_list_item_view,
                    null);
            hold = new Hold();
            hold.siteId = (TextView) convertView
                    .findViewById(R.id.site_list_item_siteid);
            hold.contractNo = (TextView) convertView
                    .findViewById(R.id.site_list_item_contract_no);
            hold.phisicalSite = (TextView) convertView
                    .findViewById(R.id.site_list_item_phisical_site);
            hold.state = (TextView) convertView
                    .findViewById(R.id.site_list_item_state_text);
            hold.stateImage = (ImageView) convertView
                .findViewById(R.id.site_list_item_state_iamge);
            hold.menuImage = (ImageView) convertView
                    .findViewById(R.id.site_list_item_info_iamge);
            hold.clearBtn = (TextView) convertView.findViewById(R.id.clear_btn);
            convertView.setTag(hold);
        } else {
            hold = (Hold) convertView.getTag();
        }

        final SiteDetail siteDetail = siteDetails.get(position);

        hold.siteId.setText(siteDetail.getSiteId());
        hold.contractNo.setText(siteDetail.getContractNo());
        hold.phisicalSite.setText(siteDetail.getPhysicalSiteCode());
        // This relabels the shared popup's first item, not anything in the row, so every row gives
        // the same label.
        if (flag == 1) {
            startcount.setText(mContext.getString(R.string.main_site_sign));
        } else {
            startcount.setText(mContext.getString(R.string.start_sitecount));
        }

        // A new listener is set on every bind so it captures this position's record, not the one a
        // recycled row showed before.
        hold.menuImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                currentSiteDetail = siteDetail;
                isCreated = siteDetail.getIsCreated();
                // A created record with an empty CES id is labelled input_siteinfo, matching
                // viewclick's download branch.
                if (isCreated == 1
                        && "".equals(siteDetail.getCesSiteId())) {
                    siteinfo.setText(mContext
                            .getString(R.string.input_siteinfo));
                } else {
                    siteinfo.setText(mContext.getString(R.string.show_siteinfo));
                }
                int[] location = new int[2];
                v.getLocationInWindow(location); // 获取在当前窗口内的绝对坐标，当前点击按钮的坐标
                int x = location[0];
                int y;
                // The popup opens below the icon when the space from the icon's top to the screen
                // bottom exceeds the popup height, otherwise above it with the upward background.
                // Example: heightPixels 1920, icon top 1700, height 435: 220 is not greater than
                // 435, so y = 1700 - 435 + 20 = 1285.
                if (dm.heightPixels - location[1] > pw.getHeight()) {
                    y = location[1] + v.getHeight() - 20;
                    menu_view
                            .setBackgroundResource(R.drawable.popupwindow_bg);
                } else {
                    y = location[1] - pw.getHeight() + 20;
                    menu_view.setBackgroundResource(R.drawable.popupwindow_bg_up);
                }
                pw.update();
                pw.showAtLocation(v, Gravity.NO_GRAVITY, x + 10, y);

            }
        });

        if (flag == 1) {
            hold.stateImage.setVisibility(View.GONE);
            hold.state.setVisibility(View.GONE);
        } else {
            int resouseId;
            // Statuses 0 and 1 share one branch and only 4 shows the reset button. Any other value
            // changes none of the status views.
            switch (siteDetail.getSiteStatus()) {
            case 0: // 已经创建，未开始执行任务
            case 1: // 正在执行，未提交
                hold.clearBtn.setVisibility(View.GONE);
                hold.stateImage.setVisibility(View.VISIBLE);
                resouseId = R.drawable.site_report_no_submit;
                hold.stateImage.setImageResource(resouseId);

                // 查询该站点已采集进度
                int count = db.querySiteCountDetailCount(siteDetail
                        .getId());
                String startStr = " "
                        + mContext.getString(R.string.siteinfo_meg1)
                        + " ";
                String endstr = " "
                        + mContext.getString(R.string.siteinfo_meg2);

                Spanned s = Html.fromHtml(
                        "<font color='#ff7200'>" + count + "</font>");
                hold.state.setText(startStr);
                hold.state.append(s);
                hold.state.append(endstr);
                break;
            case 2: // 执行失败
                hold.clearBtn.setVisibility(View.GONE);
                resouseId = R.drawable.site_report_submit_fail;
                hold.stateImage.setVisibility(View.VISIBLE);
                hold.stateImage.setImageResource(resouseId);
                hold.state.setText(" "
                        + mContext.getString(R.string.submit_fail));
                break;
            case 3: // 执行成功
                hold.clearBtn.setVisibility(View.GONE);
                resouseId = R.drawable.site_report_submit_success;
                hold.stateImage.setVisibility(View.VISIBLE);
                hold.stateImage.setImageResource(resouseId);
                hold.state.setText(" "
                        + mContext.getString(R.string.submit_success));
                break;
            case 4:
                hold.stateImage.setVisibility(View.GONE);
                hold.state.setText(mContext.getString(R.string.submit_in_back));
                hold.clearBtn.setVisibility(View.VISIBLE);
                break;
            default:
                break;
            }
            // reset the site back to the unsubmitted state
            hold.clearBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Status 1 is saved through updateSiteDetailById, then notifyDataSetChanged
                    // rebinds the rows, so this row switches to the in-progress branch with its
                    // count.
                    siteDetail.setSiteStatus(1);
                    SiteListAdapter.this.db.updateSiteDetailById(siteDetail);
                    notifyDataSetChanged();
                }
            });

        }
        return convertView;
    }

    /**
     * Row view holder, kept as each row's tag.
     */
    class Hold {
        TextView siteId;
        TextView contractNo;
        TextView phisicalSite;
        TextView state;
        TextView clearBtn;
        ImageView stateImage;
        ImageView menuImage;
    }

    /**
     * Receives the record chosen in the popup; removing it and refreshing the list are left to the
     * implementer.
     */
    public interface DeleteCallback {
        void deleteSite(SiteDetail siteDetail);
    }
}
