/*
 * Lets a user record count lines (a delivery number, a box barcode or serial, an item and a
 * quantity), typed or read from a Bluetooth scanner, and stores each line in the local SQLite
 * database. onCreate restores the FileName and device address, builds the views and starts
 * Bluetooth. mHandler receives connection and data messages from BluetoothHandler. Scanned bytes
 * are split into lines and handed to setEditTextData, which fills the focused field and moves
 * focus on; a scanned box value goes straight into saveData. saveData checks the form with
 * checkDataFormat and checkQtyFormat, builds a SubconCountDetail, saves it and clears everything
 * but the delivery number. Each connect attempt posts a DeviceConnRunnable on mHandler, and the
 * connection-state messages and onDestroy cancel it.
 */
package com.huawei.it.subconcount;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.huawei.ces.R;
import com.huawei.it.bluetooth.BluetoothHandler;
import com.huawei.it.bluetooth.DeviceListActivity;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.listener.CustomTextWatcher;
import com.huawei.it.model.App;
import com.huawei.it.model.FileName;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SubconCountDetail;
import com.huawei.it.utils.LogUtil;
import com.huawei.it.utils.ParserSNUtil;
import com.huawei.mjet.common.Commons;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the bar buttons, clear icons, save and device buttons, and as the
 * focus listener for all four count fields; both callbacks dispatch on the view id.
 */
public class ViewReportAddFragment extends Activity implements OnClickListener,
		OnFocusChangeListener {
	private View top_layout;
	private TextSwitcher noticeText;
	private ImageButton left_btn, right_btn;
	private ScrollView scrollView;
	private EditText subcon_dn_edit, subcon_item_edit, subcon_qty_edit,
			nextEdit;
	private Button subcon_save_btn, subcon_device_btn;
	private ImageView subcon_dn_clear_btn, subcon_box_clear_btn,
			subcon_item_clear_btn, subcon_qty_clear_btn;
	private TextView modelText, unitText;
	private EditText subcon_box_edit;
	private FileName fileName;
	private SQLiteDBManipulator sqliteDB;
	private Toast toast;
	private InputMethodManager inputMethodManager;
	private App app;
	// 标志DeviceListActivity是否已经打开
	private boolean isShowDeviceList = false;
	private boolean isSNPICI = false;

	/**
	 * Holds the row found for the current item text, or a new ItemDetails carrying only the item
	 * when the lookup returns null.
	 */
	private ItemDetails itemDetail;
	/** 蓝牙 */
	private BluetoothHandler bluetoothHandler;
	// 判断蓝牙是否可用
	private int bluetoothType;
	/** 连接超时线程 */
	DeviceConnRunnable deviceConnRunnable;
	/**
	 * 120000 ms is two minutes, the wait after a connect attempt before DeviceConnRunnable reports
	 * failure and restarts the chat service.
	 */
	private final long BLUETOOTH_TIMEOUT = 120000;

	/**
	 * Set true just before a scan-triggered saveData and set false again at the end of saveData.
	 */
	private boolean isScanner = false;

	/**
	 * The address returned by DeviceListActivity or read back from preferences; it is kept across
	 * recreation through the saved-instance bundle.
	 */
	private String deviceName;
	/**
	 * While true, scanned data arriving in message 2 is dropped, so nothing is written into the
	 * fields while the screen is paused.
	 */
	private boolean isPause = false;
	/**
	 * Holds the characters of a scan line that is still incomplete, across several handler
	 * messages, until a CR or LF ends the line.
	 */
	private StringBuffer stringBuffer = new StringBuffer();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.viewreport_add_view);
		app = (App) getApplication();
		app.addActivity(this);

		// On recreation the bundle holds what onSaveInstanceState wrote, so a device list that was
		// already opened is not launched a second time.
		if (savedInstanceState != null) {
			fileName = (FileName) savedInstanceState
					.getSerializable("FileName");
			deviceName = savedInstanceState.getString("deviceName");
			isShowDeviceList = savedInstanceState.getBoolean(
					"isShowDeviceList", true);
		} else {
			fileName = (FileName) getIntent().getSerializableExtra("FileName");
		}
		initTopBar();
		initView();
		// initTopNoticeText runs before initBluetooth so the status texts set during Bluetooth
		// setup have a TextSwitcher to go to; setNoticeText ignores them while noticeText is null.
		initTopNoticeText();
		initBluetooth();
		// The box and item watchers call inputMethodManager without a null check, so it must be
		// set before the user can type.
		if (inputMethodManager == null)
			inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/**
	 * Branches on the value BluetoothEnable returns. Value 2 asks the system to turn Bluetooth on
	 * with request code 3, which onActivityResult finishes. Any value other than 1 or 2 starts the
	 * chat service and connects at once.
	 */
	private void initBluetooth() {
		bluetoothHandler = new BluetoothHandler(this, mHandler);
		bluetoothType = bluetoothHandler.BluetoothEnable();
		// 1: 设备不支持蓝牙  2: 蓝牙未打开
		if (bluetoothType == 1) {
			setNoticeText(R.string.bt_not_enabled_leaving);
		} else if (bluetoothType == 2) {
			setNoticeText(R.string.bluetooth_not_open);
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 3);
		} else {
			bluetoothHandler.initBluetoothChatService();
			bluetoothHandler.startBluetoothChatService();
			connectDevice();
		}
	}

	private void initTopBar() {
		// This local variable hides the top_layout field, which initTopNoticeText sets to a
		// different view.
		RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.subcon_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(this,
				"mjet_nav_bg"));
		left_btn = (ImageButton) findViewById(R.id.subcon_left_btn);
		right_btn = (ImageButton) findViewById(R.id.subcon_right_btn);
		left_btn.setOnClickListener(this);
		right_btn.setOnClickListener(this);
	}

	private void initView() {
		scrollView = (ScrollView) findViewById(R.id.subcon_scrollview);

		subcon_dn_edit = (EditText) findViewById(R.id.subcon_dn_edit);
		// The delivery-number field starts with focus, so the first scanned line fills it;
		// setEditTextData routes data by whichever field has focus.
		subcon_dn_edit.requestFocus();

		// 手动、扫描、箱SN
		subcon_box_edit = (EditText) findViewById(R.id.subcon_box_edit);

		subcon_item_edit = (EditText) findViewById(R.id.subcon_item_edit);
		subcon_qty_edit = (EditText) findViewById(R.id.subcon_qty_edit);
		// The view with id a is the focus target after quantity, so that a finished entry leaves
		// no count field focused.
		nextEdit = (EditText) findViewById(R.id.a);

		subcon_qty_edit.setNextFocusDownId(R.id.a);

		subcon_save_btn = (Button) findViewById(R.id.subcon_save_btn);
		subcon_device_btn = (Button) findViewById(R.id.subcon_device_list_btn);

		subcon_dn_clear_btn = (ImageView) findViewById(R.id.subcon_dn_clear_btn);
		subcon_box_clear_btn = (ImageView) findViewById(R.id.subcon_box_clear_btn);
		subcon_item_clear_btn = (ImageView) findViewById(R.id.subcon_item_clear_btn);
		subcon_qty_clear_btn = (ImageView) findViewById(R.id.subcon_qty_clear_btn);

		modelText = (TextView) findViewById(R.id.subcon_model_text);
		unitText = (TextView) findViewById(R.id.subcon_unit_text);
		initListener();
	}

	private void initTopNoticeText() {
		top_layout = (View) findViewById(R.id.subcon_add_top_layout_include);
		noticeText = (TextSwitcher) top_layout
				.findViewById(R.id.notify_title_switch);
		// A TextSwitcher needs a factory before setText; it calls it to inflate its two
		// alternating text views from notify_layout_text.
		noticeText.setFactory(new ViewSwitcher.ViewFactory() {
			public View makeView() {
				LayoutInflater inflater = getLayoutInflater();
				View v = inflater.inflate(R.layout.notify_layout_text, null);
				return v;
			}
		});
		setNoticeText(R.string.device_connecting);
	}

	/**
	 * The watchers keep each clear icon and the field's right padding in step: padding_right makes
	 * room for a visible icon, padding_right_small is used when the icon is hidden.
	 */
	private void initListener() {
		subcon_dn_edit.setOnFocusChangeListener(this);
		subcon_box_edit.setOnFocusChangeListener(this);
		subcon_item_edit.setOnFocusChangeListener(this);
		subcon_qty_edit.setOnFocusChangeListener(this);

		subcon_save_btn.setOnClickListener(this);
		subcon_device_btn.setOnClickListener(this);

		subcon_dn_clear_btn.setOnClickListener(this);
		subcon_box_clear_btn.setOnClickListener(this);
		subcon_item_clear_btn.setOnClickListener(this);
		subcon_qty_clear_btn.setOnClickListener(this);

		subcon_dn_edit.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && subcon_dn_edit.hasFocus()) {
					subcon_dn_clear_btn.setVisibility(View.VISIBLE);
					subcon_dn_edit.setPadding(
							subcon_dn_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				} else {
					subcon_dn_clear_btn.setVisibility(View.GONE);
					subcon_dn_edit.setPadding(
							subcon_dn_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right_small),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				}

			}
		});

		subcon_box_edit.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && subcon_box_edit.hasFocus()) {
					subcon_box_clear_btn.setVisibility(View.VISIBLE);
					subcon_box_edit.setPadding(
							subcon_box_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				} else {
					subcon_box_clear_btn.setVisibility(View.GONE);
					subcon_box_edit.setPadding(
							subcon_box_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right_small),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				}

				// An 11-character value switches to box mode. Typing an 11-character code
				// therefore passes through SN parsing at lengths 1 to 10 and switches to box mode
				// at the eleventh character, clearing whatever item the parse had filled in.
				if (s.length() == 11) {
					// 11位为箱条码，数量固定为1
					subcon_item_edit.setHint(R.string.subcon_item_input);
					subcon_item_edit.setText("");
					subcon_qty_edit.setText("1");

					subcon_qty_edit.setEnabled(false);
					subcon_item_edit.setEnabled(false);
					subcon_box_edit
							.setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else if (s.length() > 0) {
					// Any other non-empty value is treated as a serial. ParserSNUtil derives the
					// item from it; a null result empties the item and shows the parse-error hint,
					// and the quantity is locked at 1 either way.
					String item = ParserSNUtil.parserSn(subcon_box_edit
							.getText().toString().trim());
					if (item != null) {
						subcon_item_edit.setText(item);
						subcon_item_edit.setHint(R.string.subcon_item_input);
					} else {
						subcon_item_edit.setText("");
						subcon_item_edit
								.setHint(R.string.subcon_parse_error_3);
					}
					subcon_item_edit.setEnabled(true);

					subcon_qty_edit.setEnabled(false);
					// 数量固定为1
					subcon_qty_edit.setText("1");

					subcon_box_edit
							.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
				}

				// Emptying the box field turns manual entry back on, so item and quantity can be
				// typed without a box or serial.
				if (s.length() == 0) {
					subcon_qty_edit.setEnabled(true);
					subcon_item_edit.setEnabled(true);
					subcon_box_edit
							.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
				}

				// restartInput makes the keyboard pick up the changed IME action right away.
				if (inputMethodManager.isActive()) {
					inputMethodManager.restartInput(subcon_box_edit);
				}
			}
		});

		subcon_item_edit.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (s.length() > 0 && subcon_item_edit.hasFocus() && subcon_item_edit.isEnabled()) {
					subcon_item_clear_btn.setVisibility(View.VISIBLE);
					subcon_item_edit.setPadding(
							subcon_item_edit.getPaddingLeft(),
							subcon_item_edit.getPaddingTop(),
							(int) getResources().getDimension(R.dimen.padding_right),
							subcon_item_edit.getPaddingBottom());
				} else {
					subcon_item_clear_btn.setVisibility(View.GONE);
					subcon_item_edit.setPadding(
							subcon_item_edit.getPaddingLeft(),
							subcon_item_edit.getPaddingTop(),
							(int) getResources().getDimension(R.dimen.padding_right_small),
							subcon_item_edit.getPaddingBottom());
				}
			}

			// With a serial in the box field, quantity is fixed, so the item field's next focus
			// skips to view a with a Done action; otherwise next goes to the quantity field.
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				if (subcon_box_edit.getText().length() > 0
						&& subcon_box_edit.getText().length() != 11) {
					subcon_item_edit.setNextFocusDownId(R.id.a);
					subcon_item_edit.setImeOptions(EditorInfo.IME_ACTION_DONE);
				} else {
					subcon_item_edit
							.setNextFocusDownId(R.id.subcon_qty_edit);
					subcon_item_edit
							.setImeOptions(EditorInfo.IME_ACTION_UNSPECIFIED);
				}

				if (inputMethodManager.isActive()) {
					inputMethodManager.restartInput(subcon_item_edit);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				// A non-empty item is looked up in the local database to show its model and unit.
				// sqliteDB is created lazily here and is shared with checkDataFormat and saveData.
				if (!TextUtils.isEmpty(s)) {
					if (sqliteDB == null) {
						sqliteDB = new SQLiteDBManipulator(
								ViewReportAddFragment.this);
					}
					itemDetail = sqliteDB.queryItemDetailsByItem(s.toString());
					if (itemDetail != null) {
						modelText.setText(itemDetail.getModelName());
						unitText.setText(itemDetail.getUnit());
					} else {
						itemDetail = new ItemDetails();
						itemDetail.setItem(s.toString());
						modelText.setText("");
						unitText.setText("");
					}
				} else {
					subcon_item_edit.setHint(R.string.subcon_item_input);
				}
			}
		});

		subcon_qty_edit.addTextChangedListener(new CustomTextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The quantity clear icon appears only in manual mode (box field empty), because
				// with a box or serial the quantity is fixed at 1.
				if (s.length() > 0 && subcon_qty_edit.hasFocus()
						&& subcon_box_edit.getText().toString().trim().length() == 0 && subcon_qty_edit.isEnabled()) {
					subcon_qty_clear_btn.setVisibility(View.VISIBLE);
					subcon_qty_edit.setPadding(
							subcon_item_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				} else {
					subcon_qty_clear_btn.setVisibility(View.GONE);
					subcon_qty_edit.setPadding(
							subcon_item_edit.getPaddingLeft(),
							(int) getResources().getDimension(R.dimen.padding_top),
							(int) getResources().getDimension(R.dimen.padding_right_small),
							(int) getResources().getDimension(R.dimen.padding_bottom));
				}
			}
		});
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// fileName and deviceName are written only when non-null; onCreate reads all three keys
		// back.
		if (fileName != null) {
			outState.putSerializable("FileName", fileName);
		}
		if (deviceName != null) {
			outState.putString("deviceName", deviceName);
		}
		outState.putBoolean("isShowDeviceList", isShowDeviceList);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onResume() {
		isPause = false;
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		isPause = true;
		super.onPause();
	}
	
	/**
	 * The timeout is removed before the service is stopped, so it cannot restart the service after
	 * teardown. unregisterReceiver sits in finally so it runs even when an earlier step throws.
	 */
	@Override
	public void onDestroy() {
		try {
			if (subcon_dn_edit.getKeepScreenOn()) {
				subcon_dn_edit.setKeepScreenOn(false);
			}
			app.isFinish = false;
			app.removeActivity(this);

			if (deviceConnRunnable != null) {
				mHandler.removeCallbacks(deviceConnRunnable);
				deviceConnRunnable = null;
			}
			
			if (bluetoothHandler != null) {
				bluetoothHandler.stopBluetoothChatService();
			}
		} catch (Exception e) {
			LogUtil.d("onDestroy", "onDestroy error ", e);
		} finally {
			if (bluetoothHandler != null) {
				bluetoothHandler.unregisterReceiver();
			}
		}
		
		super.onDestroy();
	}

	/**
	 * Tries the address from saved state, then the one in preferences, then opens the device list.
	 * Any pending timeout is removed before a new one is posted, so at most one is waiting.
	 */
	private void connectDevice() {
		if (deviceName != null && bluetoothHandler != null) {
			bluetoothHandler.connectDevice(deviceName, true);
			// 连接超时检测
			if (deviceConnRunnable != null) {
				mHandler.removeCallbacks(deviceConnRunnable);
			}
			deviceConnRunnable = new DeviceConnRunnable();
			mHandler.postDelayed(deviceConnRunnable, BLUETOOTH_TIMEOUT);
		} else {
			deviceName = getLastDeviceName();
			if (deviceName != null && bluetoothHandler != null) {
				connectSavedDevice();
			} else {
				openDeviceList();
			}
		}
	}

	// 连接保存的设备
	private void connectSavedDevice() {
		bluetoothHandler.connectDevice(deviceName, true);
		// 连接超时检测
		if (deviceConnRunnable != null) {
			mHandler.removeCallbacks(deviceConnRunnable);
		}
		deviceConnRunnable = new DeviceConnRunnable();
		mHandler.postDelayed(deviceConnRunnable, BLUETOOTH_TIMEOUT);
	}

	/**
	 * The flag lets this path open the list only once per screen, including across recreation. The
	 * device button and request code 3 open the list without checking it.
	 */
	private void openDeviceList() {
		if (!isShowDeviceList) {
			isShowDeviceList = true;
			// Launch the DeviceListActivity to see devices and do scan
			Intent serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, 1);
		}
	}
	
	private void setNoticeText(int msgId) {
		setNoticeText(getString(msgId));
	}

	/**
	 * Calls before initTopNoticeText, or with a null message, are ignored.
	 */
	private void setNoticeText(String message) {
		if (noticeText != null && message != null) {
			noticeText.setText(message);
		}
	}

	/**
	 * Request code 1 is the device list and 3 is the Bluetooth enable prompt; any other code,
	 * including 5 from the right button, does nothing here.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			// 选择设备的返回
			try {
				if (resultCode == RESULT_OK && bluetoothHandler != null) {
					setNoticeText(R.string.device_connecting);
					top_layout.setVisibility(View.VISIBLE);
					
					// The address is read back from the result extras so that message 4 can
					// persist it. Any exception in this block, such as missing extras, ends in the
					// device-error notice and toast.
					bluetoothHandler.connectDevice(data, true);
					deviceName = data.getExtras().getString(
							DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					
					// 连接超时检测
					if (deviceConnRunnable != null) {
						mHandler.removeCallbacks(deviceConnRunnable);
					}
					deviceConnRunnable = new DeviceConnRunnable();
					mHandler.postDelayed(deviceConnRunnable, BLUETOOTH_TIMEOUT);
				}
			} catch (Exception e) {
				setNoticeText(R.string.device_error);
				showToastText(getString(R.string.device_error));
			}
			break;
		case 3:
			// 当蓝牙未打开时，此为开启蓝牙的返回
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (bluetoothHandler != null) {
						bluetoothHandler.initBluetoothChatService();
						bluetoothHandler.startBluetoothChatService();
					}
					setNoticeText(R.string.bluetooth_open);
					// Launch the DeviceListActivity to see devices and do scan
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				} catch (Exception e) {
				}
			}
			break;
		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.subcon_left_btn:
			finish();
			break;
		// Passes the current FileName as a one-element list with index 0 and sets app.isFinish,
		// which onDestroy sets back to false.
		case R.id.subcon_right_btn:
			Intent intent = new Intent(this, SubconCountActivity.class);
			List<FileName> listSouce = new ArrayList<FileName>();
			listSouce.add(fileName);
			intent.putExtra("listSouce", (Serializable) listSouce);
			intent.putExtra("currentIndex", 0);
			app.isFinish = true;
			startActivityForResult(intent, 5);
			break;
		case R.id.subcon_dn_clear_btn:
			subcon_dn_edit.setText("");
			subcon_dn_edit.requestFocus();
			break;
		case R.id.subcon_box_clear_btn:
			subcon_box_edit.setText("");
			subcon_box_edit.requestFocus();
			break;
		case R.id.subcon_item_clear_btn:
			subcon_item_edit.setText("");
			modelText.setText("");
			unitText.setText("");
			subcon_item_edit.requestFocus();
			break;
		case R.id.subcon_qty_clear_btn:
			subcon_qty_edit.setText("");
			subcon_qty_edit.requestFocus();
			break;
		case R.id.subcon_save_btn:
			saveData();
			break;
		// Follows the same branches on bluetoothType as initBluetooth, but opens the device list
		// whenever Bluetooth is usable.
		case R.id.subcon_device_list_btn:
			if (bluetoothType == 1) {
				showToastText(getString(R.string.bt_not_enabled_leaving));
			} else if (bluetoothType == 2) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 3);
			} else {
				Intent serverIntent = new Intent(this,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			}
			break;
		}
	}

	/**
	 * For any EditText that gains focus with text in it, the cursor moves to the end and room is
	 * made for the clear icon. The switch then shows each field's clear icon only under that
	 * field's own conditions.
	 */
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText) {
			EditText editText = (EditText) v;
			
			if (editText.getText().length() > 0 && hasFocus && editText.isEnabled()) {
				editText.setSelection(editText.getText().length());
				editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), (int) getResources().getDimension(R.dimen.padding_right), editText.getPaddingBottom());
			} else
				editText.setPadding(editText.getPaddingLeft(), editText.getPaddingTop(), (int) getResources().getDimension(R.dimen.padding_right_small), editText.getPaddingBottom());

		}

		switch (v.getId()) {
		case R.id.subcon_dn_edit:
			if (hasFocus && !subcon_dn_edit.getText().toString().equals("")) {
				subcon_dn_clear_btn.setVisibility(View.VISIBLE);
			} else {
				subcon_dn_clear_btn.setVisibility(View.GONE);
			}
			break;
		case R.id.subcon_box_edit:
			if (hasFocus && !subcon_box_edit.getText().toString().equals("")) {
				subcon_box_clear_btn.setVisibility(View.VISIBLE);
			} else {
				subcon_box_clear_btn.setVisibility(View.GONE);
			}
			break;
		case R.id.subcon_item_edit:
			if (hasFocus && !subcon_item_edit.getText().toString().equals("") && subcon_item_edit.isEnabled()) {
				subcon_item_clear_btn.setVisibility(View.VISIBLE);
			} else {
				subcon_item_clear_btn.setVisibility(View.GONE);
			}
			break;
		case R.id.subcon_qty_edit:
			if (hasFocus && !subcon_qty_edit.getText().toString().equals("") && subcon_qty_edit.isEnabled()) {
				if (isSNPICI || subcon_box_edit.getText().toString().trim()
						.length() == 0) {
					subcon_qty_clear_btn.setVisibility(View.VISIBLE);
				} else {
					subcon_qty_clear_btn.setVisibility(View.GONE);
				}
			} else {
				subcon_qty_clear_btn.setVisibility(View.GONE);
			}
			break;
		}
	}

	/**
	 * Hides the keyboard, validates the form, and then saves either a box line (box name, quantity
	 * 1) or a serial or manual line (serial, item and checked quantity).
	 */
	private void saveData() {
		try {
			if (inputMethodManager == null)
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						subcon_save_btn.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
		}

		boolean nextSave = checkDataFormat();

		if (nextSave) {
			SubconCountDetail subconCountDetail = new SubconCountDetail();
			String dn = subcon_dn_edit.getText().toString().trim();
			subconCountDetail.setDn(dn);

			String box = subcon_box_edit.getText().toString().trim();
			if (box.length() == 11) {
				// 箱条码，数量为1
				subconCountDetail.setBoxName(box);
				subconCountDetail.setQty("1");
			} else {
				// When ParserSNUtil.isPici accepts the text, the serial is stored empty and only
				// item and quantity are kept.
				if (ParserSNUtil.isPici(box)) {
					subconCountDetail.setSn("");
				} else {
					subconCountDetail.setSn(box);
				}
				subconCountDetail.setItem(subcon_item_edit.getText().toString()
						.trim());

				// 数量这里应该做检测
				try {
					if (!checkQtyFormat()) {
						showToastText(getString(R.string.subcon_qty_input));
						subcon_qty_edit.requestFocus();
						return;
					} else {
						subconCountDetail.setQty(subcon_qty_edit.getText()
								.toString().trim());
					}
				} catch (Exception e) {
					showToastText(getString(R.string.subcon_qty_input));
					subcon_qty_edit.requestFocus();
					return;
				}
			}
			// 设置文件名称
			if (fileName != null)
				subconCountDetail.setFileName(fileName.getSubContractor()
						+ "_" + fileName.getWareHouse() + "_"
						+ fileName.getDate());
			if (sqliteDB == null) {
				sqliteDB = new SQLiteDBManipulator(this);
			}
			if (sqliteDB.saveSubconCountDetail(subconCountDetail)) {
				showToastText(getString(R.string.save_suc));

				// After a save, focus returns to the box field and every field except the delivery
				// number is cleared, so the next scans reuse the same delivery number.
				scrollView.scrollTo(0, 0);
				subcon_box_edit.requestFocus();

				subcon_item_edit.setEnabled(true);
				subcon_qty_edit.setEnabled(true);
				subcon_item_edit.setHint(R.string.subcon_item_input);

				subcon_box_edit.setText("");
				subcon_item_edit.setText("");
				subcon_qty_edit.setText("");
				modelText.setText("");
				unitText.setText("");
			} else {
				showToastText(getString(R.string.save_error));
			}
		}
		// The early returns from the quantity check skip this line, leaving isScanner as it was.
		isScanner = false;
	}

	/**
	 * Stops at the first problem, focusing the field and showing a toast. With an empty box field,
	 * item and quantity must both be empty (error 4) or both be filled; one without the other
	 * focuses the missing field.
	 */
	private boolean checkDataFormat() {
		boolean isfommatCorrect = false;
		if (subcon_dn_edit.getText().toString() == null
				|| subcon_dn_edit.getText().toString().trim().length() <= 0) {
			subcon_dn_edit.requestFocus();
			showToastText(getString(R.string.subcon_dn_input));
			return isfommatCorrect;
		}

		if (TextUtils.isEmpty(subcon_box_edit.getText())) {
			if (TextUtils.isEmpty(subcon_item_edit.getText())
					&& TextUtils.isEmpty(subcon_qty_edit.getText())) {
				subcon_box_edit.requestFocus();
				showToastText(getString(R.string.subcon_check_error_4));
				return isfommatCorrect;
			} else if (TextUtils.isEmpty(subcon_item_edit.getText())
					&& !TextUtils.isEmpty(subcon_qty_edit.getText())) {
				subcon_item_edit.requestFocus();
				showToastText(getString(R.string.subcon_item_input));
				return isfommatCorrect;
			} else if (!TextUtils.isEmpty(subcon_item_edit.getText())
					&& TextUtils.isEmpty(subcon_qty_edit.getText())) {
				subcon_qty_edit.requestFocus();
				showToastText(getString(R.string.subcon_qty_input));
				return isfommatCorrect;
			}
		} else {
			String box = subcon_box_edit.getText().toString().trim();

			if (box.length() != 11
					&& TextUtils.isEmpty(subcon_item_edit.getText())) {
				subcon_item_edit.requestFocus();
				showToastText(getString(R.string.subcon_item_input));
				return isfommatCorrect;
			}

			// For a serial, quantity is forced to 1, which also fires the quantity watcher.
			if (box.length() != 11) {
				if (subcon_qty_edit.getText() == null
						|| !subcon_qty_edit.getText().toString().trim()
								.equals("1"))
					subcon_qty_edit.setText("1");
			}

			if (sqliteDB == null) {
				sqliteDB = new SQLiteDBManipulator(this);
			}
			// fileName is dereferenced without a check here, so a box or serial entry requires it
			// to be set.
			String filename = fileName.getSubContractor() + "_"
					+ fileName.getWareHouse() + "_" + fileName.getDate();
			String dn = subcon_dn_edit.getText().toString().trim();
			int snCheckType = -1;

			// An 11-character value goes as the first argument and a serial as the second. Results
			// 1 and 3 reject the entry; any other value passes.
			if (box.length() == 11)
				snCheckType = sqliteDB.checkSubconCountDetailFormat(box, null,
						filename, dn);
			else
				snCheckType = sqliteDB.checkSubconCountDetailFormat(null, box,
						filename, dn);

			if (snCheckType == 1) {
				subcon_box_edit.requestFocus();
				// The "*" in the message text is replaced by the rejected box or serial.
				showToastText(getString(R.string.subcon_check_error_1).replace(
						"*", box));
				return isfommatCorrect;
			} else if (snCheckType == 3) {
				subcon_box_edit.requestFocus();
				showToastText(getString(R.string.subcon_check_error_2).replace(
						"*", box));
				return isfommatCorrect;
			}
		}

		isfommatCorrect = true;
		return isfommatCorrect;
	}

	/**
	 * Splits on a literal dot and allows at most 6 digits before it and 4 after. An empty field
	 * passes. For example, "123456.1234" passes, "1234567" and "1.2.3" fail, and "12." splits to
	 * one part and passes.
	 */
	private boolean checkQtyFormat() {
		boolean isQtyCorrect = true;
		if (!TextUtils.isEmpty(subcon_qty_edit.getText())) {
			String data = subcon_qty_edit.getText().toString().trim();
			String datas[] = data.split("[.]");
			if (datas.length < 2) {
				if (data.length() > 6) {
					isQtyCorrect = false;
					return isQtyCorrect;
				}
			} else if (datas.length == 2) {
				if (datas[0].length() > 6) {
					isQtyCorrect = false;
					return isQtyCorrect;
				}

				if (datas[1].length() > 4) {
					isQtyCorrect = false;
					return isQtyCorrect;
				}
			} else
				isQtyCorrect = false;
		}
		return isQtyCorrect;
	}

	/**
	 * One Toast is reused, so a quick run of messages replaces the shown text instead of queuing
	 * toasts; nothing is shown once the activity is finishing.
	 */
	private void showToastText(final String text) {
		if(!isFinishing()) {
			if(toast == null)
				toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
			toast.setText(text);
			toast.show();
		}
	}
	
	/**
	 * 设置EditText数据
	 */
	private void setEditTextData(String data) {
		if (subcon_dn_edit.hasFocus()) {
			subcon_dn_edit.setText(data);
			changeNextFocus(R.id.subcon_dn_edit);
		} else if (subcon_box_edit.hasFocus()) {
			// setText runs the box watcher, which parses the item, before saveData validates and
			// stores the line at once; a successful save puts focus back on the box field for the
			// next scan.
			subcon_box_edit.setText(data);
			changeNextFocus(R.id.subcon_box_edit);
			
			// 扫描箱SN后直接保存
			isScanner = true;
			saveData();
		} else if (subcon_item_edit.hasFocus()) {
			subcon_item_edit.setText(data);
			changeNextFocus(R.id.subcon_item_edit);
		} else if (subcon_qty_edit.hasFocus()) {
			// In serial mode a quantity ending in "1" rejects the scanned quantity. Otherwise only
			// whole numbers are taken, so "2.5" gives parse error 1.
			int length = subcon_box_edit.getText().toString().trim().length();
			// 单个SN时数量已固定为1
			if (length > 0
					&& length != 11
					&& subcon_qty_edit.getText().toString().trim()
							.endsWith("1")) {
				showToastText(getString(R.string.subcon_check_error_5));
			} else {
				try {
					int qty = Integer.parseInt(data.toString().trim());
					subcon_qty_edit.setText(data);
					changeNextFocus(R.id.subcon_qty_edit);
				} catch (Exception e) {
					showToastText(getString(R.string.subcon_parse_error_1));
				}
			}
		}
	}
	
	/**
	 * Hides the keyboard and moves focus from delivery number to box, item, quantity and then view
	 * a.
	 */
	private void changeNextFocus(int editTextID) {
		try {
			if (inputMethodManager == null)
				inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (inputMethodManager.isActive()) {
				inputMethodManager.hideSoftInputFromWindow(
						subcon_save_btn.getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		} catch (Exception e) {
			LogUtil.d("ViewReportConfirmGragment", "键盘弹出Error", e);
		}

		switch (editTextID) {
		case R.id.subcon_dn_edit:
			subcon_dn_edit.clearFocus();
			subcon_box_edit.requestFocus();
			break;
		case R.id.subcon_box_edit:
			subcon_box_edit.clearFocus();
			subcon_item_edit.requestFocus();
			break;
		case R.id.subcon_item_edit:
			subcon_item_edit.clearFocus();
			subcon_qty_edit.requestFocus();
			break;
		case R.id.subcon_qty_edit:
			subcon_qty_edit.clearFocus();
			nextEdit.requestFocus();
			break;
		}
	}
	
	/** 监听数据发送做回显 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 连接状态变化
				switch (msg.arg1) {
				// State 3 cancels the timeout, shows the connected notice and keeps the screen on
				// while the link lasts; states 0 and 1 cancel the timeout and show the
				// connection-ended notice.
				case 3:
					if (deviceConnRunnable != null) {
						mHandler.removeCallbacks(deviceConnRunnable);
						deviceConnRunnable = null;
					}
					setNoticeText(R.string.device_connected);
					top_layout.setVisibility(View.VISIBLE);
					if (!subcon_dn_edit.getKeepScreenOn())
						subcon_dn_edit.setKeepScreenOn(true);
					break;
				case 2:
					setNoticeText(R.string.device_connecting);
					top_layout.setVisibility(View.VISIBLE);
					break;
				case 0:
				case 1:
					if (deviceConnRunnable != null) {
						mHandler.removeCallbacks(deviceConnRunnable);
						deviceConnRunnable = null;
					}
					setNoticeText(R.string.device_connect_over);
					top_layout.setVisibility(View.VISIBLE);
					break;
				}
				break;
			case 4:
				// 保存当前连接上的设备名称
				msg.getData().getString("device_name");
				// Persists the deviceName field, the address chosen or restored earlier, so that
				// getLastDeviceName can reconnect on the next start.
				saveLastDeviceName(deviceName);
				showToastText(getString(R.string.device_connected));
				if (!subcon_dn_edit.getKeepScreenOn()) {
					subcon_dn_edit.setKeepScreenOn(true);
				}
				break;
			case 2:
				// 读取扫描数据，遇到换行符时填入当前输入框
				if(!isPause) {
					try{
						byte[] readBuf = (byte[]) msg.obj;
						// Characters pile up in stringBuffer across chunks. Each CR or LF sends
						// the trimmed buffer, when not empty, to the focused field and starts it
						// again. Example: "ABC" then "12\r\n" gives "ABC12".
						String data = new String(readBuf);
						for(int i = 0; i < data.length(); i++) {
							char keyChar = data.charAt(i);
							if(keyChar == '\r' || keyChar == '\n') {
								String showData = stringBuffer.toString().trim();
								stringBuffer = new StringBuffer();
								if(showData.length() > 0) {
									setEditTextData(showData);
								}
							} else {
								stringBuffer.append(keyChar);
							}
						}
					} catch (Exception e) {
						// Any failure while decoding or routing a chunk shows parse error 2;
						// characters already buffered stay for the next chunk.
						showToastText(getString(R.string.subcon_parse_error_2));
					}
				}
				break;
			case 5:
				// 连接中断
				if (deviceConnRunnable != null) {
					mHandler.removeCallbacks(deviceConnRunnable);
					deviceConnRunnable = null;
				}
				top_layout.setVisibility(View.VISIBLE);
				setNoticeText(R.string.device_connect_over);
				if(subcon_dn_edit.getKeepScreenOn()){
					subcon_dn_edit.setKeepScreenOn(false);
				}
				break;
			}
			
			super.handleMessage(msg);
		}
	};

	/**
	 * Writes to the private DeviceName preferences with a synchronous commit. A null name is
	 * skipped, so an earlier saved address stays.
	 */
	private void saveLastDeviceName(String deviceName) {
		if (deviceName != null) {
			SharedPreferences setting = getSharedPreferences("DeviceName", 0);
			SharedPreferences.Editor editer = setting.edit();
			editer.putString("deviceName", deviceName);
			editer.commit();
		}
	}

	/**
	 * Returns null when nothing has been saved, which makes connectDevice open the device list.
	 */
	private String getLastDeviceName() {
		SharedPreferences shadSet = getSharedPreferences("DeviceName", 0);
		return shadSet.getString("deviceName", null);
	}

	/**
	 * Runs on mHandler 120 s after a connect attempt unless a connection message removed it first.
	 * It shows timeout notice 2, restarts the chat service and sets deviceConnRunnable back to
	 * null so that later code sees no pending timeout.
	 */
	class DeviceConnRunnable implements Runnable {
		@Override
		public void run() {
			try {
				if (subcon_dn_edit.getKeepScreenOn()) {
					subcon_dn_edit.setKeepScreenOn(false);
				}
				setNoticeText(R.string.device_error_2);
				if (bluetoothHandler != null) {
					bluetoothHandler.stopBluetoothChatService();
					bluetoothHandler.startBluetoothChatService();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			synchronized (this) {
				deviceConnRunnable = null;
			}
		}
	}
}
