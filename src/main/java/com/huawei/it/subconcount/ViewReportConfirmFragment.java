/*
 * Form screen where the user enters a subcontractor, a warehouse and a date before opening
 * ViewReportAddFragment for that record. The form is prefilled from a FileName intent extra, or
 * else from the values saved in shared preferences after the last successful save, and the date
 * always starts as today. The top bar's right button opens ViewReportHistoryFragment for a result
 * and copies the picked record into the form. Confirm validates the fields and queries
 * SQLiteDBManipulator: a new record is saved and opened, while an existing one triggers a dialog
 * that can overwrite it.
 */
package com.huawei.it.subconcount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.model.App;
import com.huawei.it.model.FileName;
import com.huawei.it.utils.LogUtil;
import com.huawei.mjet.common.Commons;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ViewReportConfirmFragment extends Activity implements OnClickListener, OnFocusChangeListener {
    
	/**
	 * Application object, used for the activity registry and for the username stamped on saved
	 * records.
	 */
	App app;
    private ImageButton left_btn;
    private ImageButton right_btn;
    public TextView center_text;
    public ProgressBar right_progress;

    private EditText subcon_subcontractor_edit;
    private EditText subcon_warehouse_edit;
    private EditText subcon_date_edit;
    private Button subcon_confirm_btn;
    private ImageView subcon_subcontractor_clear_btn;
    private ImageView subcon_warehouse_clear_btn;
    private ImageView subcon_date_clear_btn;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queuing behind
     * it.
     */
    private Toast toast;

    /**
     * Display format of the date field; the slashes at indices 4 and 7 are what the substring
     * conversions elsewhere strip out.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Created lazily by whichever of checkDataFormat, confirmData or the overwrite dialog needs it
     * first, and shared after that.
     */
    private SQLiteDBManipulator sqliteDB;
    private InputMethodManager inputMethodManager;
    private FileName lastFileName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.viewreport_view);
        app = (App)getApplication();
        app.addActivity(this);
        initTopBar();
        initView();
        // On recreation the EditTexts restore their own text, so the form is filled only on first
        // creation.
        if (savedInstanceState == null) {
            FileName fileName = (FileName) getIntent().getSerializableExtra("FileName");
            if (fileName == null) {
                // With no extra, falls back to the values remembered by saveLastFileName; that
                // record carries no date.
                fileName = getLastFileName();
            }
            initDataSouce(fileName);
        }
    }

    void initTopBar() {
        RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.subcon_top);
        top_layout.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));
        left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
        right_btn = (ImageButton) findViewById(R.id.subcon_right_btn);
        center_text = (TextView) findViewById(R.id.subcon_center_text);
        right_progress = (ProgressBar) findViewById(R.id.subcon_right_progress);
        left_btn.setOnClickListener(this);
        right_btn.setOnClickListener(this);
    }

    public void initView() {
        subcon_subcontractor_edit = (EditText) findViewById(R.id.subcon_subcontractor_edit);
        subcon_warehouse_edit = (EditText) findViewById(R.id.subcon_warehouse_edit);
        subcon_date_edit = (EditText) findViewById(R.id.subcon_date_edit);
        // The date field takes no typed input: hiding the cursor and setting TYPE_NULL keep the
        // soft keyboard from opening for it.
        subcon_date_edit.setCursorVisible(false);
        subcon_date_edit.setInputType(InputType.TYPE_NULL);
        subcon_confirm_btn = (Button) findViewById(R.id.subcon_confirm_btn);
        subcon_subcontractor_clear_btn = (ImageView) findViewById(R.id.subcon_subcontractor_clear_btn);
        subcon_warehouse_clear_btn = (ImageView) findViewById(R.id.subcon_warehouse_clear_btn);
        subcon_date_clear_btn = (ImageView) findViewById(R.id.subcon_date_clear_btn);
        initListener();
    }

    void initListener() {
        subcon_subcontractor_clear_btn.setOnClickListener(this);
        subcon_warehouse_clear_btn.setOnClickListener(this);
        subcon_date_clear_btn.setOnClickListener(this);
        subcon_confirm_btn.setOnClickListener(this);
        subcon_subcontractor_edit.setOnFocusChangeListener(this);
        subcon_warehouse_edit.setOnFocusChangeListener(this);
        subcon_date_edit.setOnFocusChangeListener(this);

        subcon_date_edit.setOnClickListener(this);

        // Shows the clear icon and widens the right padding only while this field has focus and
        // non-blank text, so typed text does not run under the icon; onFocusChange handles the
        // same state when focus moves.
        subcon_subcontractor_edit.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0 && subcon_subcontractor_edit.hasFocus()) {
                    subcon_subcontractor_clear_btn.setVisibility(View.VISIBLE);
                    subcon_subcontractor_edit.setPadding(subcon_subcontractor_edit.getPaddingLeft(),
                            subcon_subcontractor_edit.getPaddingTop(), (int) getResources().getDimension(
                                    R.dimen.padding_right), subcon_subcontractor_edit.getPaddingBottom());
                } else {

                    subcon_subcontractor_clear_btn.setVisibility(View.INVISIBLE);
                    subcon_subcontractor_edit.setPadding(subcon_subcontractor_edit.getPaddingLeft(),
                            subcon_subcontractor_edit.getPaddingTop(), (int) getResources().getDimension(
                                    R.dimen.padding_right_small), subcon_subcontractor_edit.getPaddingBottom());
                }

            }
        });
        subcon_warehouse_edit.addTextChangedListener(new CustomTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().trim().length() > 0 && subcon_warehouse_edit.hasFocus()) {
                    subcon_warehouse_clear_btn.setVisibility(View.VISIBLE);

                    subcon_warehouse_edit.setPadding(subcon_warehouse_edit.getPaddingLeft(),
                            subcon_warehouse_edit.getPaddingTop(), (int) getResources().getDimension(
                                    R.dimen.padding_right), subcon_warehouse_edit.getPaddingBottom());

                } else {

                    subcon_warehouse_clear_btn.setVisibility(View.INVISIBLE);
                    subcon_warehouse_edit.setPadding(subcon_warehouse_edit.getPaddingLeft(),
                            subcon_warehouse_edit.getPaddingTop(), (int) getResources().getDimension(
                                    R.dimen.padding_right_small), subcon_warehouse_edit.getPaddingBottom());
                }
            }
        });
    }

    /**
     * The date is set to today here even when the given record carries its own date.
     */
    void initDataSouce(FileName fileName) {
        lastFileName = fileName;
        subcon_warehouse_edit.setText(lastFileName.getWareHouse());
        subcon_subcontractor_edit.setText(lastFileName.getSubContractor());
        String date = simpleDateFormat.format(new Date());
        subcon_date_edit.setText(date);
        subcon_date_edit.setInputType(InputType.TYPE_NULL);
    }

    @Override
    protected void onDestroy() {
    	// Paired with addActivity in onCreate, so the application's list drops this screen once it
    	// is destroyed.
    	app.removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.subcon_left_btn:
                // The back icon closes just this screen without setting a result.
                finish();
                break;
            case R.id.subcon_right_btn:
                // Click-event for TopBar right-button.
                startActivityForResult(new Intent(this, ViewReportHistoryFragment.class), 0);
                break;
            case R.id.subcon_subcontractor_clear_btn:
                subcon_subcontractor_edit.setText("");
                break;
            case R.id.subcon_warehouse_clear_btn:
                subcon_warehouse_edit.setText("");
                break;

            case R.id.subcon_confirm_btn:
            	try {
            		// Hides the soft keyboard before validation so that toasts and the next screen
            		// are not covered; a failure here is only logged, and confirmation still
            		// proceeds.
            		if (inputMethodManager == null) {
            			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            		}
            		inputMethodManager.hideSoftInputFromWindow(subcon_confirm_btn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            	} catch (Exception e) {
            		LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
            	}
                confirmData();
                break;
        }
    }

    /**
     * Fills the form from the record picked in the history screen; any other result leaves the
     * form unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
        		FileName filename = (FileName) data.getSerializableExtra("FileName");
        		if (filename != null) {
        			subcon_subcontractor_edit.setText(filename.getSubContractor());
        			subcon_warehouse_edit.setText(filename.getWareHouse());

        			String date = filename.getDate();
        			// Stored dates are eight digits in year-month-day order. They are split 4+2+2
        			// and re-joined with slashes to match the display format; a null value or any
        			// other length falls back to today.
        			if (date != null && date.length() == 8) {
        				date = date.substring(0, 4) + "/" +date.substring(4,6) +"/"+date.substring(6, 8);
        			} else {
        				date = simpleDateFormat.format(new Date());
        			}	
        		subcon_date_edit.setText(date);
        		}
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Validates the input fields.
     *
     * @return 0 if a field is empty, 1 if the file name already exists, 2 otherwise
     */
    private int checkDataFormat() {
        // Stays 0 when a field is blank. The subcontractor is checked first, so when both fields
        // are blank only its message shows and it takes focus.
        int result = 0;
        if (subcon_subcontractor_edit.getText() != null
                && subcon_subcontractor_edit.getText().toString().trim().length() > 0) {
            if (subcon_warehouse_edit.getText() != null
                    && subcon_warehouse_edit.getText().toString().trim().length() > 0) {
                if (sqliteDB == null) {
                    sqliteDB = new SQLiteDBManipulator(this);
                }
                FileName fileName = new FileName();
                fileName.setSubContractor(subcon_subcontractor_edit.getText().toString().trim());
                fileName.setWareHouse(subcon_warehouse_edit.getText().toString().trim());
                String date = subcon_date_edit.getText().toString().trim();
                // Converts the ten-character display form to eight digits by keeping indices 0-3,
                // 5-6 and 8-9, so "yyyy/MM/dd" becomes "yyyyMMdd", the form that onActivityResult
                // expects back.
                date = date.substring(0, 4) + date.substring(5, 7) + date.substring(8);
                fileName.setDate(date);
                // The record built from the three fields is looked up in the database; a match
                // yields 1, which leads to the overwrite prompt, and no match yields 2.
                result = sqliteDB.isFileNameExist(fileName) ? 1 : 2;
            } else {
                subcon_warehouse_edit.requestFocus();
                showToast(R.string.subcon_warehouse_input, Toast.LENGTH_SHORT);
            }
        } else {
            subcon_subcontractor_edit.requestFocus();
            showToast(R.string.subcon_subcontractor_input, Toast.LENGTH_SHORT);
        }
        return result;
    }

    private void confirmData() {
        // Acts on checkDataFormat's code: 2 saves a new record and opens ViewReportAddFragment,
        // and 1 asks whether to overwrite. Code 0 needs no handling because a toast has already
        // been shown and focus moved.
        int type = checkDataFormat();
        if (type == 2) {
            FileName filename = new FileName();
            filename.setSubContractor(subcon_subcontractor_edit.getText().toString().trim());
            filename.setWareHouse(subcon_warehouse_edit.getText().toString().trim());
            String date = subcon_date_edit.getText().toString().trim();
            date = date.substring(0, 4) + date.substring(5, 7) + date.substring(8);
            filename.setDate(date);

            // A new record gets both creation and last-update stamps, each with the current user
            // and the time to the minute in yyyyMMddHHmm.
            filename.setCreateBy(app.username);
            filename.setCreationDate(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
            filename.setLastUpdateBy(app.username);
            filename.setLastUpdateDate(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
            if (sqliteDB == null) {
                sqliteDB = new SQLiteDBManipulator(this);
            }
            if (sqliteDB.saveFileName(filename)) {
                // Remembered only after a successful save, so the next launch without an extra
                // prefills these two fields.
                saveLastFileName(filename.getSubContractor(), filename.getWareHouse());
                Intent intent = new Intent(this, ViewReportAddFragment.class);
                intent.putExtra("FileName", filename);
                startActivity(intent);
            } else {
                showToast(R.string.save_error, Toast.LENGTH_SHORT);
            }
        } else if (type == 1) {
            showMyDialog(0);
        }
    }

    /**
     * Only id 0 is handled: the prompt shown when the entered record already exists.
     */
    private void showMyDialog(int id) {
        switch (id) {
            case 0:
                final CustomDialog customDialog = new CustomDialog(this);

                customDialog.setTitle(getString(R.string.prompt));
                customDialog.setMessage(getString(R.string.subcon_prompt_01));
                customDialog.setOkBtnText(getString(R.string.ok));
                customDialog.setCancelBtnText(getString(R.string.subcon_cancel));

                customDialog.setbtnOnClick(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Overwrites the existing record with only last-update fields set, then
                        // opens the next screen with this record; preferences are not updated on
                        // this path.
                        customDialog.cancel();
                        FileName fileName = new FileName();
                        fileName.setSubContractor(subcon_subcontractor_edit.getText().toString().trim());
                        fileName.setWareHouse(subcon_warehouse_edit.getText().toString().trim());
                        String date = subcon_date_edit.getText().toString().trim();
                        date = date.substring(0, 4) + date.substring(5, 7) + date.substring(8);
                        fileName.setDate(date);
                        fileName.setLastUpdateBy(app.username);
                        fileName.setLastUpdateDate(new SimpleDateFormat("yyyyMMddHHmm").format(new Date()));
                        if (sqliteDB == null) {
                            sqliteDB = new SQLiteDBManipulator(ViewReportConfirmFragment.this);
                        }
                        sqliteDB.updateFileName(fileName);
                        Intent intent = new Intent(ViewReportConfirmFragment.this, ViewReportAddFragment.class);
                        intent.putExtra("FileName", fileName);
                        ViewReportConfirmFragment.this.startActivity(intent);
                    }
                }, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel keeps the form open and returns focus to the subcontractor field
                        // for editing.
                        customDialog.cancel();
                        subcon_subcontractor_edit.requestFocus();
                    }
                });
                // Touching outside the dialog does not dismiss it, so the choice is made through
                // its two buttons.
                customDialog.setCanceledOnTouchOutside(false);
                customDialog.show();
                break;
            default:
                break;
        }
    }

    /**
     * Stores only the subcontractor and warehouse in a private preferences file; commit writes
     * synchronously before returning.
     */
    private void saveLastFileName(String subcontractor, String warehouse) {
        SharedPreferences setting = getSharedPreferences("LastFileName", Context.MODE_PRIVATE);
        SharedPreferences.Editor editer = setting.edit();
        editer.putString("subcontractor", subcontractor);
        editer.putString("warehouse", warehouse);
        editer.commit();
    }

    /**
     * Unset keys default to empty strings, so the first launch shows empty fields; the date is
     * left to initDataSouce.
     */
    private FileName getLastFileName() {
        SharedPreferences setting = getSharedPreferences("LastFileName", Context.MODE_PRIVATE);
        FileName lastFileName = new FileName();
        lastFileName.setSubContractor(setting.getString("subcontractor", ""));
        lastFileName.setWareHouse(setting.getString("warehouse", ""));
        return lastFileName;
    }

    /**
     * The first call creates the toast; later calls update the text and duration on that same
     * instance before showing it.
     */
    private void showToast(String msg, int duration) {
        if (toast == null) {
            toast = Toast.makeText(this, msg, duration);
        }
        toast.setText(msg);
        toast.setDuration(duration);
        toast.show();
    }

    private void showToast(int msgID, int duration) {
        showToast(getString(msgID), duration);
    }

    /**
     * Listener for Edittext.
     * @param v
     * @param hasFocus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Applies to all three fields: with text and focus, the cursor moves to the end and the
        // right padding widens for the clear icon; otherwise the narrow padding returns.
        if (v instanceof EditText) {
            EditText editText = (EditText) v;
            if (editText.getText().length() > 0 && hasFocus) {
                editText.setSelection(editText.getText().length());
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), (int) getResources()
                        .getDimension(R.dimen.padding_right), editText.getPaddingBottom());
            } else {
                editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), (int) getResources()
                        .getDimension(R.dimen.padding_right_small), editText.getPaddingBottom());
            }
        }

        // The clear icon follows focus: it shows only for the focused, non-empty field and hides
        // when focus leaves. The date field has no case here.
        switch (v.getId()) {
            case R.id.subcon_subcontractor_edit:
                if (hasFocus && !subcon_subcontractor_edit.getText().toString().equals("")) {
                    subcon_subcontractor_clear_btn.setVisibility(View.VISIBLE);
                } else {
                    subcon_subcontractor_clear_btn.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.subcon_warehouse_edit:
                if (hasFocus && !subcon_warehouse_edit.getText().toString().equals("")) {
                    subcon_warehouse_clear_btn.setVisibility(View.VISIBLE);
                } else {
                    subcon_warehouse_clear_btn.setVisibility(View.INVISIBLE);
                }
                break;
        }
    }
    
}
