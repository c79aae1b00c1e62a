/*
 * Hosts a single fragment container under a custom top bar for viewing report details. On first
 * creation it reads a serializable list of FileName records and a start index from the launching
 * intent, builds a ViewReportDetailViewPager from them and adds it to the container. On recreation
 * it reuses the fragment that the fragment manager restored. Hosted fragments call changeFragment
 * to swap the container's content, updateTopBar to set the title and right button, and
 * setProgressBar to show loading. Leaving through backParrent either reopens the confirm screen or
 * returns RESULT_OK, while the back icon returns RESULT_CANCELED.
 */
package com.huawei.it.subconcount;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.model.App;
import com.huawei.it.model.FileName;
import com.huawei.mjet.common.Commons;

import java.util.List;

public class SubconCountActivity extends FragmentActivity implements View.OnClickListener {

    public static final String TAG = "SubconCountActivity";

    public boolean isDetailDataChanged = false;
    private ImageButton left_btn;
    private ImageButton right_btn;
    private TextView center_text;
    private ProgressBar right_progress;
    /**
     * Fragment currently in the container; it is assigned at creation or restore, then replaced
     * whenever a caller passes a non-null fragment to updateTopBar.
     */
    private Fragment currentFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.subcon_view);
        initTopBar();
        if (savedInstanceState != null) {
            // The fragment manager re-attaches the previous fragment by itself, so it is looked up
            // by container id rather than added again, which would stack a second copy.
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.subcon_fragment);
            @SuppressWarnings("unchecked")
            List<FileName> restoredSouce = (List<FileName>) getIntent().getSerializableExtra("listSouce");
            // The launching intent survives recreation, so the single-record case is recovered the
            // same way as on first launch; the null check lets a missing extra simply leave
            // fileName unset.
            if (restoredSouce != null && restoredSouce.size() == 1) {
                fileName = restoredSouce.get(0);
            }
        } else {
            @SuppressWarnings("unchecked")
            List<FileName> listSouce = (List<FileName>) getIntent().getSerializableExtra("listSouce");
            // Only a list of exactly one record is remembered for backParrent; with two or more
            // records fileName stays null and the confirm screen falls back to its stored
            // defaults.
            if (listSouce.size() == 1) {
                fileName = listSouce.get(0);
            }
            int currentIndex = getIntent().getIntExtra("currentIndex", 0);
            ViewReportDetailViewPager viewReportDetailViewPager = new ViewReportDetailViewPager();
            viewReportDetailViewPager.setListSouce(listSouce, currentIndex);
            currentFragment = viewReportDetailViewPager;
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(R.id.subcon_fragment, currentFragment);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    void initTopBar() {
        RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.subcon_top);
        top_layout.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));
        left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
        right_btn = (ImageButton) findViewById(R.id.subcon_right_btn);
        center_text = (TextView) findViewById(R.id.subcon_center_text);
        right_progress = (ProgressBar) findViewById(R.id.subcon_right_progress);
        left_btn.setImageResource(R.drawable.topbar_back_btn);
        left_btn.setBackgroundResource(R.drawable.topbar_btn_bg);
        // Uses the horizontal padding dimension for left and right and the vertical one for top
        // and bottom, giving the back icon symmetric insets.
        left_btn.setPadding((int) getResources().getDimension(R.dimen.site_padding_left), (int) getResources()
                .getDimension(R.dimen.site_padding_top), (int) getResources()
                .getDimension(R.dimen.site_padding_left), (int) getResources()
                .getDimension(R.dimen.site_padding_top));
        left_btn.setOnClickListener(this);
        right_btn.setOnClickListener(this);
    }

    public synchronized void setProgressBar(int visibility) {
        right_progress.setVisibility(visibility);
    }

    /**
     * Replaces whatever is in the container with the given fragment. isAnim picks the open and
     * close animations, and the last two of them apply when the entry is popped. isReturn records
     * the swap on the back stack, so pressing back restores the previous fragment instead of
     * closing the activity.
     */
    public synchronized void changeFragment(Fragment fragment, boolean isReturn, boolean isAnim) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (isAnim) {
            ft.setCustomAnimations(R.anim.fragment_open_enter, R.anim.fragment_open_exit,
                    R.anim.fragment_close_enter, R.anim.fragment_close_exit);
        }
        ft.replace(R.id.subcon_fragment, fragment);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        if (isReturn) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    /**
     * Called by hosted fragments: a null fragment keeps currentFragment, a null title keeps the
     * current text, and the progress bar is repositioned to match the right button's visibility.
     */
    public synchronized void updateTopBar(Fragment fragment, String titleText, int rightBtnVisibility) {
        if (fragment != null) {
            currentFragment = fragment;
        }
        if (center_text != null && titleText != null) {
            center_text.setText(titleText);
        }
        if (right_btn != null) {
            right_btn.setVisibility(rightBtnVisibility);
            android.widget.RelativeLayout.LayoutParams params = new android.widget.RelativeLayout.LayoutParams(
                    (int) getResources().getDimension(R.dimen.progressbar_size), (int) getResources()
                            .getDimension(R.dimen.progressbar_size));
            // These margins are raw pixels, unlike the dimension-resource size above.
            params.setMargins(5, 5, 5, 5);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);

            // A visible right button puts the spinner to its left; otherwise the spinner takes the
            // right edge itself, so the two never overlap.
            if (rightBtnVisibility == View.VISIBLE) {
                params.addRule(RelativeLayout.LEFT_OF, R.id.subcon_right_btn);
                right_progress.setLayoutParams(params);
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                right_progress.setLayoutParams(params);
            }
        }
    }

    private FileName fileName;

    /**
     * When the application's isFinish is set, opens the confirm activity and closes this one,
     * passing the single source record as the FileName extra that the confirm activity's onCreate
     * reads. Otherwise it just returns RESULT_OK to the caller.
     */
    public void backParrent() {
        App app = (App) getApplication();
        if (app.isFinish) {
            app.destorySubconActivity();
            Intent in = new Intent(this, ViewReportConfirmFragment.class);
            if (fileName != null) {
                in.putExtra("FileName", fileName);
            }
            startActivity(in);
            finish();
        } else {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The back icon reports RESULT_CANCELED, so the caller can tell it apart from the
            // RESULT_OK of backParrent.
            case R.id.subcon_left_btn:
                Intent intent1 = new Intent();
                setResult(RESULT_CANCELED, intent1);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
