/*
 * Shows the counted items for one site as a child screen of SiteCountActivity, listing the
 * SiteCountDetail rows read from the local SQLite database and accepting barcodes from a Bluetooth
 * scanner, the camera or typed entry. The parent supplies the current SiteDetail and holds the
 * delete-mode selection; mHandler is registered with it and with App, and its cases switch delete
 * mode, hide the menu, reload the site or update the location. Scanner bytes arrive on the second
 * Handler, are split into codes at CR or LF and passed to ScanOperation, whose callback reloads
 * the list. Activity results and message 8305 replace the site, rebuild the ScanOperation and
 * re-run initData so the header, button and list follow it. A two-minute DeviceConnRunnable
 * restarts the chat service when a connect attempt reports neither success nor failure in time.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.bluetooth.BluetoothHandler;
import com.huawei.it.bluetooth.DeviceListActivity;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.utils.ScanOperation;
import com.huawei.mjet.utility.MPUtility;

import java.util.ArrayList;

/**
 * Must be hosted as a child of SiteCountActivity: onCreate casts getParent() to that type, and
 * every site change goes through the parent's getSiteDetail and setSiteDetail.
 */
public class CountResultActivity extends Activity implements
		View.OnClickListener {
	private LinearLayout siteid_layout;

	private TextView siteId_txt;
	private TextView location_txt;
	private ListView countResult_list;
	private TextView detail_btn;
	private CountResultAdapter adapter;

	// bottom menu
	private LinearLayout menu_layout;
	private TextView show_menu;
	private RelativeLayout hide_menu;
	private TextView bluetooth_menu;
	private TextView camera_menu;
	private TextView keyin_menu;

	// bluetooth start
	private LinearLayout bluetooth_layout;
	private BluetoothHandler bluetoothHandler;
	private String deviceName;
	/**
	 * Result of BluetoothEnable(): 1 makes the Bluetooth button only show a toast, 2 triggers the
	 * system enable request under request code 3, and any other value starts the chat service and
	 * connects.
	 */
	private int bluetoothType;
	/**
	 * Keeps connectDevice from opening the device list more than once automatically; it is saved
	 * and restored with the instance state so a recreated activity does not reopen the list.
	 */
	boolean isShowDeviceList = false;
	private ScanOperation scanOperation;
	/**
	 * Set by the scan callback and cleared by the first getView for position 0, so exactly one
	 * bind of the top row plays the insert animation after a scan.
	 */
	private boolean isStartAddAnimation = false;
	/**
	 * While true, the floating menu stays hidden, rows show check boxes, item taps toggle the
	 * parent's selection and scanner data is ignored.
	 */
	private boolean isDeleteModel = false;
	/**
	 * True only between onResume and onPause; scanner chunks that arrive while it is false are
	 * dropped, not buffered.
	 */
	private boolean scanIsEnable = false;
	// bluetooth end
	private static final int MENU_SHOW_TIME = 5000;
	private static final int MSG_HIDE_MENU = 0x301;
	/**
	 * The two MSG_ codes below serve as request codes for startActivityForResult; they differ from
	 * 1 and 3, which onActivityResult uses for the device list and the enable request.
	 */
	private static final int MSG_REPLACE_SITEDETIAL = 0x302;
	private static final int MSG_KEY_IN_REQUEST = 0x303;
	// DB operation
	private SQLiteDBManipulator db;
	private App app;
	private SiteDetail siteDetail;
	/**
	 * Backing list for CountResultAdapter; updateData clears and refills this same instance, so
	 * the adapter only needs notifyDataSetChanged.
	 */
	private ArrayList<SiteCountDetail> siteCountDetails = new ArrayList<SiteCountDetail>();
	private SiteCountActivity parent;
	private TextView empty_txt;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.countresult_main_layout);
		// Restores the chosen device address and the device-list flag so a recreated activity
		// reconnects instead of asking again.
		if (savedInstanceState != null) {
			deviceName = savedInstanceState.getString("deviceName");
			isShowDeviceList = savedInstanceState.getBoolean("isShowDeviceList",
					true);
		}
		mContext = this;

		// The order matters: the parent must provide the site before ScanOperation is built, views
		// must exist before initData fills them, and initBluetooth runs last because it may start
		// another activity.
		parent = ((SiteCountActivity) this.getParent());
		parent.setCountHandler(mHandler);
		siteDetail = parent.getSiteDetail();
		db = new SQLiteDBManipulator(this);
		scanOperation = new ScanOperation(this, siteDetail, callback);
		initView();
		initData();
		initListener();
		initBluetooth();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A site created on the device is reloaded from the database by its four keys, so changes
		// made elsewhere reach the parent; if no row matches, the previous site stays.
		if (siteDetail.getIsCreated() == 1) {
			SiteDetail temp = db.QuerySite(siteDetail.getSiteId(),
					siteDetail.getProjectCode(), siteDetail.getContractNo(), siteDetail.getPhysicalSiteId());
			if (temp != null) {
				parent.setSiteDetail(temp);
			}
		}
		scanIsEnable = true;
		// refresh the site detail shown in the UI
		mHandler.sendEmptyMessage(8305);
	}

	@Override
	protected void onPause() {
		super.onPause();
		scanIsEnable = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		if (null != deviceName) {
			outState.putString("deviceName", deviceName);
		}
		outState.putBoolean("isShowDeviceList", isShowDeviceList);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.detail_btn:
			// Leaves delete mode; showMenu(false) runs while isDeleteModel is still true, so it
			// only brings back the show button instead of animating the menu out.
			if (isDeleteModel == true) {
				parent.updateDeleteUI(false);
				showMenu(false);
				isDeleteModel = false;
			} else {
				// Same test as in initData, so the button's label matches what it opens: a locally
				// created site with an empty CES id goes to SiteDownloadFragment, any other to
				// SiteDetailActivity; both return under MSG_REPLACE_SITEDETIAL.
				if (siteDetail.getIsCreated() == 1
						&& "".equals(siteDetail.getCesSiteId())) {
					Intent i = new Intent(mContext,
							SiteDownloadFragment.class);
					i.putExtra("SiteDetail", siteDetail);
					i.putExtra("intentCode", 5);
					startActivityForResult(i,
							MSG_REPLACE_SITEDETIAL);
				} else {
					Intent i = new Intent(mContext,
							SiteDetailActivity.class);
					i.putExtra("SiteDetail", siteDetail);
					startActivityForResult(i,
							MSG_REPLACE_SITEDETIAL);
				}
			}
			break;

		case R.id.show_image:
			showMenu(true);
			break;
		case R.id.hide_image:
			showMenu(false);
			// Drops the pending auto-hide so it does not call showMenu(false) again on a menu
			// already hidden.
			mHandler.removeMessages(MSG_HIDE_MENU);
			break;
		case R.id.bluetooth:
			// to open bluetooth device
			if (bluetoothType == 1) {
				Toast.makeText(mContext,
						mContext.getString(R.string.bt_not_enabled_leaving), 1)
						.show();
				return;
			} else if (bluetoothType == 2) {
				Intent enableIntent = new Intent(
						BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, 3);
				return;
			} else {
				Intent serverIntent = new Intent(mContext,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
			}
			break;
		case R.id.camera:
			// to open camera scanner in bulk mode
			Intent intent = new Intent(mContext,
					CustomerCaptureActivity.class);
			intent.putExtra("isBulkMode", true);
			intent.putExtra("type", 1);
			intent.putExtra("siteDetail", siteDetail);
			((Activity) mContext).startActivityForResult(intent,
					MPUtility.REQEUST_BARCODE_IN_BULK_MODE);
			break;
		case R.id.keyin:
			Intent i = new Intent(mContext, KeyInActivity.class);
			i.putExtra("SiteDetail", siteDetail);
			i.putExtra("intentCode", 1);
			((Activity) mContext).startActivityForResult(i,
					MSG_KEY_IN_REQUEST);
			break;
		default:
			break;
		}
	}

	private void initView() {

		siteId_txt = (TextView) findViewById(R.id.item_add_main_siteid_txt);
		location_txt = (TextView) findViewById(R.id.location_txt);
		countResult_list = (ListView) findViewById(R.id.system_count_count_result_list_view);
		siteid_layout = (LinearLayout) findViewById(R.id.site_id_layout);
		detail_btn = (TextView) findViewById(R.id.detail_btn);
		empty_txt = (TextView) findViewById(R.id.empty_view);
		// menu
		menu_layout = (LinearLayout) findViewById(R.id.menu_layout);
		show_menu = (TextView) findViewById(R.id.show_image);
		hide_menu = (RelativeLayout) findViewById(R.id.hide_image);
		bluetooth_menu = (TextView) findViewById(R.id.bluetooth);
		camera_menu = (TextView) findViewById(R.id.camera);
		keyin_menu = (TextView) findViewById(R.id.keyin);
		bluetooth_layout = (LinearLayout) findViewById(R.id.bluetooth_layout);

		// When the list has no rows, empty_txt is shown; the Bluetooth handler reuses it to show
		// the connection state.
		countResult_list.setEmptyView(empty_txt);
	}

	private void initData() {
		app = (App) this.getApplication();
		// Registering mHandler with App lets it receive message 833, whose case re-reads
		// app.addrStr; initData runs again on each 8305 and repeats these calls.
		app.setHandler(mHandler);
		app.addActivity(this);
		location_txt.setText(app.addrStr);
		siteId_txt.setText(siteDetail.getSiteId());
		if ("".equals(siteDetail.getCesSiteId())
				&& siteDetail.getIsCreated() == 1) {
			detail_btn.setTextColor(getResources().getColor(
					R.color.sitecount_button_color2));
			detail_btn.setText(getString(R.string.input_site_info));
			detail_btn.setBackgroundResource(R.drawable.sitecount_btn_bg2);
		} else {
			detail_btn.setTextColor(getResources().getColor(
					R.color.sitecount_button_color1));
			detail_btn.setText(getString(R.string.detail));
			detail_btn.setBackgroundResource(R.drawable.sitecount_btn_bg1);
		}
		// Reloads the rows for the current site, so each re-run of initData also refreshes the
		// list.
		updateData();
	}

	private void initListener() {
		show_menu.setOnClickListener(this);
		hide_menu.setOnClickListener(this);
		bluetooth_menu.setOnClickListener(this);
		camera_menu.setOnClickListener(this);
		keyin_menu.setOnClickListener(this);
		detail_btn.setOnClickListener(this);
		adapter = new CountResultAdapter();
		countResult_list.setAdapter(adapter);
		countResult_list.setOnTouchListener(new ViewOnTouch(mContext,
				siteid_layout, countResult_list, null));
		countResult_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long arg3) {
				// The position indexes siteCountDetails directly, which holds because the adapter
				// counts that same list and the list has no header views.
				SiteCountDetail scd = siteCountDetails.get(position);
				if (isDeleteModel) {
					// Toggles the row in the parent's selection: deleteItem when it is already
					// selected, selectItem otherwise, then redraws the check marks.
					if (CountResultActivity.this.parent.isSelected(scd)) {
						CountResultActivity.this.parent.deleteItem(scd);
					} else {
						CountResultActivity.this.parent.selectItem(scd);
					}
					adapter.notifyDataSetChanged();
				} else {
					Intent i = new Intent(mContext,
							ItemDetailActivity.class);
					i.putExtra("position", position);
					i.putExtra("isSystemCount", true);
					// ItemDetailActivity receives the row's position, a flag marking a system
					// count and the row's site_detail_t id.
					i.putExtra("id", scd.getSite_detail_t_id());
					mContext.startActivity(i);
				}

			}

		});

	}

	private void updateData() {
		if (siteCountDetails != null) {
			siteCountDetails.clear();
			siteCountDetails.addAll(db
					.querySiteCountDetailList(siteDetail.getId()));
			// An empty result resets the site's status to 0 and writes it back, for example after
			// the last rows are deleted through message 517.
			if (siteCountDetails.size() == 0) {
				siteDetail.setSiteStatus(0);
				db.updateSiteDetailById(siteDetail);
			}
		}

	}

	/**
	 * show menu hide menu with animation
	 * 
	 * @param show true to show the menu, false to hide it
	 */
	private void showMenu(boolean show) {
		// Both animations are loaded on each call. The out listener finishes the change: when
		// showing, the show button is hidden after it slides out and the menu slides in unless in
		// delete mode; when hiding, the menu is removed and the show button slides back in.
		final Animation out = AnimationUtils.loadAnimation(this,
				R.anim.menu_animation_out);
		final Animation in = AnimationUtils.loadAnimation(this,
				R.anim.menu_animation_in);
		final boolean bShow = show;

		out.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (bShow) {
					show_menu.setVisibility(View.GONE);
					if (!isDeleteModel) {
						menu_layout.startAnimation(in);
						menu_layout.setVisibility(View.VISIBLE);
					}
				} else {
					menu_layout.setVisibility(View.GONE);
					show_menu.startAnimation(in);
					show_menu.setVisibility(View.VISIBLE);
				}
			}
		});

		if (show) {
			show_menu.startAnimation(out);
			if (!isDeleteModel) {
				// Only outside delete mode is an auto-hide scheduled; each show posts another
				// MSG_HIDE_MENU, and the hide button removes all that are pending.
				mHandler.sendEmptyMessageDelayed(MSG_HIDE_MENU, MENU_SHOW_TIME);
			}
		} else {
			if (!isDeleteModel) {
				menu_layout.startAnimation(out);
			} else {
				show_menu.startAnimation(in);
				show_menu.setVisibility(View.VISIBLE);
			}

		}
	}

	// bluetooth start
	private void initBluetooth() {
		// The receiver is registered before the adapter state is read, so this handler receives
		// Bluetooth events from the start.
		bluetoothHandler = new BluetoothHandler(mContext, handler);
		bluetoothHandler.registerReceiver();
		bluetoothType = bluetoothHandler.BluetoothEnable();
		if (bluetoothType == 1) {
			return;
		} else if (bluetoothType == 2) {
			Intent enableIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, 3);
		} else {
			bluetoothHandler.initBluetoothChatService();
			bluetoothHandler.startBluetoothChatService();
			connectDevice();
		}
	}
	private void saveLastDeviceName(String deviceName){
		if(deviceName!=null){
			// Mode 0 is MODE_PRIVATE; commit writes synchronously so the address is stored before
			// this method returns.
			SharedPreferences setting = getSharedPreferences("DeviceName", 0);
			SharedPreferences.Editor editer = setting.edit();
			editer.putString("deviceName", deviceName);
			editer.commit();
		}
	}
	/**
	 * Tries the in-memory address first, then the last saved one. Each connect arms a watchdog of
	 * 1000 * 60 * 2 = 120000 ms after removing any earlier one, so at most one is pending. With no
	 * address, the device list opens once.
	 */
	private void connectDevice() {
		if (deviceName != null && bluetoothHandler != null) {
			bluetoothHandler.connectDevice(deviceName, true);
			if (deviceConnRunnable != null) {
				handler.removeCallbacks(deviceConnRunnable);
			}
			deviceConnRunnable = new DeviceConnRunnable();
			handler.postDelayed(deviceConnRunnable, 1000 * 60 * 2);
		} else {
			deviceName=getLastDeviceName();
			if (deviceName != null && bluetoothHandler != null) {
				bluetoothHandler.connectDevice(deviceName, true);
				if (deviceConnRunnable != null) {
					handler.removeCallbacks(deviceConnRunnable);
				}
				deviceConnRunnable = new DeviceConnRunnable();
				handler.postDelayed(deviceConnRunnable, 1000 * 60 * 2);
			} else {
				if(!isShowDeviceList) {		
				isShowDeviceList = true;
				Intent serverIntent = new Intent(this,
						DeviceListActivity.class);
				startActivityForResult(serverIntent, 1);
				}
			}
		}
	}
	private String getLastDeviceName() {
		SharedPreferences lastDevice = getSharedPreferences("DeviceName", 0);
		return lastDevice.getString("deviceName", null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			// device chosen from the device list
			try {
				if (resultCode == Activity.RESULT_OK && bluetoothHandler != null) {
					bluetoothHandler.connectDevice(data, true);
					// Stores the device's address under EXTRA_DEVICE_ADDRESS; this is the value
					// later saved as the last device. A null result intent throws here and ends in
					// the error toast.
					deviceName = data.getExtras().getString(
							DeviceListActivity.EXTRA_DEVICE_ADDRESS);
					if (deviceConnRunnable != null) {
						handler.removeCallbacks(deviceConnRunnable);
					}
					deviceConnRunnable = new DeviceConnRunnable();
					// 120000 ms, the same two-minute watchdog that connectDevice arms.
					handler.postDelayed(deviceConnRunnable, 120000L);
				}
			} catch (Exception e) {
				Toast.makeText(mContext, getString(R.string.device_error), 1)
						.show();
			}

			break;
		case 3:
			// After Bluetooth has been enabled, the chat service starts and the device list opens
			// directly; the saved address is not tried on this path.
			if (resultCode == Activity.RESULT_OK) {
				try {
					if (bluetoothHandler != null) {
						bluetoothHandler.initBluetoothChatService();
						bluetoothHandler.startBluetoothChatService();
					}
					Intent serverIntent = new Intent(this,
							DeviceListActivity.class);
					startActivityForResult(serverIntent, 1);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case MSG_REPLACE_SITEDETIAL:
			// replace site detail by the returned one
			System.out.println("MSG_REPLACE_SITEDETIAL");
			if (resultCode == Activity.RESULT_OK) {
				SiteDetail tempSiteDetail = (SiteDetail) data
						.getSerializableExtra("SiteDetail");
				// The returned site replaces the parent's, case 8305 rebinds this screen to it,
				// and then the parent downloads its system info.
				if (tempSiteDetail != null) {
					parent.setSiteDetail(tempSiteDetail);
					mHandler.sendEmptyMessage(8305);
					parent.downloadSystemInfo();
				}
			}
			break;
		case MSG_KEY_IN_REQUEST:
			// reload site detail after key in
			if (resultCode == Activity.RESULT_OK) {
				// The site is taken as the first entry of querySiteList(null) and made current
				// through the parent and case 8305.
				SiteDetail tempSiteDetail = (SiteDetail) db
						.querySiteList(null).get(0);
				System.out.println("id=" + tempSiteDetail.getId());
				parent.setSiteDetail(tempSiteDetail);
				mHandler.sendEmptyMessage(8305);
			}
		default:
			break;
		}
	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 516:
				// enter delete mode
				isDeleteModel = true;
				adapter.notifyDataSetChanged();
				showMenu(true);
				break;
			case 517:
				// delete confirmed
				showMenu(false);
				isDeleteModel = false;
				updateData();
				adapter.notifyDataSetChanged();
				break;
			case 518:
				// select all
				parent.selectAll(siteCountDetails);
				adapter.notifyDataSetChanged();
				break;
			case 519:
				// delete cancelled
				isDeleteModel = false;
				updateData();
				adapter.notifyDataSetChanged();
				break;
			case MSG_HIDE_MENU:
				showMenu(false);
				break;

			case 8305:
				// update site detail in UI; scans go to the site now shown, which a replacement may
				// have changed
				siteDetail = parent.getSiteDetail();
				// The ScanOperation is rebuilt because it is bound to the site it was created
				// with; initData then refreshes the header, button and rows.
				scanOperation = new ScanOperation(CountResultActivity.this, siteDetail, callback);
				initData();
				adapter.notifyDataSetChanged();
				break;
			case 833:
				// update location
				location_txt.setText(app.addrStr);
				break;
			default:
				break;
			}
		}
	};

	private ScanOperation.ICallBack callback = new ScanOperation.ICallBack() {
		// when parse barcode is successful call this method
		@Override
		public void parserSuccess() {
			// The flag is set before reloading, so the next bind of position 0 animates.
			isStartAddAnimation = true;
			updateData();
			adapter.notifyDataSetChanged();
		}
	};


	// bluetooth end

	class CountResultAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return siteCountDetails.size();
		}

		@Override
		public Object getItem(int arg0) {
			return siteCountDetails.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			CountResultHold holder;

			// Standard holder reuse: views are looked up once per inflated row and stored in its
			// tag.
			if (convertView == null) {
				convertView = View.inflate(mContext,
						R.layout.systemcount_coutnt_result_list_item_view,
						null);
				holder = new CountResultHold();
				holder.item = (TextView) convertView
						.findViewById(R.id.item_list_item_text);
				holder.qty = (TextView) convertView
						.findViewById(R.id.item_list_qty_text);
				holder.modelName = (TextView) convertView
						.findViewById(R.id.item_list_modelname_text);
				holder.checkImage = (ImageView) convertView
						.findViewById(R.id.iv_check);
				convertView.setTag(holder);
			} else {
				holder = (CountResultHold) convertView.getTag();
			}
			final SiteCountDetail s = siteCountDetails.get(position);
			holder.item.setText(s.getItem());
			holder.qty.setText(String.valueOf(s.getQty()));
			holder.modelName.setText(s.getModelName());
			if (isDeleteModel) {
				holder.checkImage.setVisibility(View.VISIBLE);
				if (CountResultActivity.this.parent.isSelected(s)) {
					holder.checkImage
							.setImageResource(R.drawable.dn_ck_selected);
				} else {
					holder.checkImage
							.setImageResource(R.drawable.dn_ck_default);
				}
			} else {
				holder.checkImage.setVisibility(View.GONE);
			}
			// The listener is replaced on each bind because a recycled row may now show a
			// different item; it changes the image directly instead of redrawing the list.
			holder.checkImage.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (CountResultActivity.this.parent.isSelected(s)) {
							((ImageView) v)
									.setImageResource(R.drawable.dn_ck_default);
							CountResultActivity.this.parent.deleteItem(s);
						} else {
							((ImageView) v)
									.setImageResource(R.drawable.dn_ck_selected);
							CountResultActivity.this.parent.selectItem(s);
						}
					}
				});
			convertView.setBackgroundResource(R.drawable.item_bg);
			// Example: after a scan, the flag is true, so the first bind of row 0 clears it and
			// animates; later binds of row 0 do not.
			if (position == 0 && isStartAddAnimation == true) {
				isStartAddAnimation = false;
				Animation inAnimation = AnimationUtils.loadAnimation(mContext,
						R.anim.menu_animation_in);
				convertView.startAnimation(inAnimation);
			}
			return convertView;
		}

	}

	// bluetooth Handler
	private Handler handler = new Handler() {
		// Holds scanner characters until a line ending arrives, across read messages.
		private StringBuffer str = new StringBuffer();

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 4:
				// device connected
				msg.getData().getString("device_name");
				// Saves the deviceName field, so connectDevice can reconnect to the same device on
				// the next start.
				saveLastDeviceName(deviceName);
				Toast.makeText(getApplicationContext(), R.string.device_connected,
						Toast.LENGTH_SHORT).show();
				break;

			case 5:
				// A failed connect cancels the watchdog and shows the Bluetooth panel plus a
				// no-connection icon in the empty view.
				if (deviceConnRunnable != null) {
					handler.removeCallbacks(deviceConnRunnable);
					deviceConnRunnable = null;
				}
				// connect failed
				bluetooth_layout.setVisibility(View.VISIBLE);
				empty_txt.setText(mContext
						.getString(R.string.bluetooth_no_connect));
				empty_txt
						.setCompoundDrawablesWithIntrinsicBounds(
								null,
								mContext.getResources().getDrawable(
										R.drawable.no_connection), null, null);
				break;

			case 1:
				// connection state changed
				switch (msg.arg1) {
				case 3:
					// A finished connection cancels the watchdog; states 1 and 0 also cancel it,
					// but state 2 does not, so a connect that stays in that state is restarted
					// after two minutes.
					if (deviceConnRunnable != null) {
						handler.removeCallbacks(deviceConnRunnable);
						deviceConnRunnable = null;
					}
					// connect success
					bluetooth_layout.setVisibility(View.GONE);
					empty_txt.setText(mContext
							.getString(R.string.bluetooth_connected));
					empty_txt.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);

					break;
				case 2:
					// connecting
					bluetooth_layout.setVisibility(View.GONE);
					empty_txt.setText("");
					empty_txt.setCompoundDrawablesWithIntrinsicBounds(null,
							null, null, null);
					break;
				case 1:
				case 0:

					// not connect
					if (deviceConnRunnable != null) {
						handler.removeCallbacks(deviceConnRunnable);
						deviceConnRunnable = null;
					}
					bluetooth_layout.setVisibility(View.VISIBLE);
					empty_txt.setText(mContext
							.getString(R.string.bluetooth_no_connect));
					empty_txt
							.setCompoundDrawablesWithIntrinsicBounds(
									null,
									mContext.getResources().getDrawable(
											R.drawable.no_connection), null,
									null);
					break;
				}
				break;

			case 2:
				// data read from the scanner
				if (scanIsEnable&&!isDeleteModel){		
				try{
					byte[] readBuf = (byte[]) msg.obj;
					// construct a string from the valid bytes in the buffer
					String readMessage = new String(readBuf);
					for (int i = 0; i < readMessage.length(); i++) {
						char curChar = readMessage.charAt(i);
						// Example: chunks "AB12" then "34\r\n" leave "AB12" in str, then send
						// "AB1234" at '\r'; the following '\n' finds str empty and sends nothing.
						if (curChar == '\r' || curChar == '\n') {
							// Each line ending ends one code; a chunk with no CR or LF is kept
							// in str until the rest of the code arrives.
							String scanCode = str.toString().trim();
							str.setLength(0);
							if (scanCode.length() > 0) {
								scanOperation.updateSNData(scanCode, true, "1.0");
							}
						} else {
							str.append(curChar);
						}
					}
				}catch(Exception e){
					// If updateSNData throws, the rest of the chunk is lost, while str was already
					// cleared for the failed code.
					Toast.makeText(mContext, getString(R.string.subcon_parse_error_2),
							Toast.LENGTH_LONG).show();
				}
				} 				
				break;
			}
			super.handleMessage(msg);
		}
	};

	private DeviceConnRunnable deviceConnRunnable;

	class DeviceConnRunnable implements Runnable {
		@Override
		public void run() {
			// Runs only if no connection-state message cancels it first; it restarts the chat
			// service, and clearing the field in finally keeps later connects from removing a
			// runnable that has already run.
			try {
				if (bluetoothHandler != null) {
					bluetoothHandler.stopBluetoothChatService();
					bluetoothHandler.startBluetoothChatService();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				synchronized (this) {
					deviceConnRunnable = null;
				}
			}
		}
	}

	class CountResultHold {
		TextView item;
		TextView qty;
		TextView modelName;
		ImageView checkImage;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The watchdog is removed before the service stops, so it cannot restart the service after
		// this activity is destroyed.
		try {
			if (bluetoothHandler != null) {
				if (deviceConnRunnable != null) {
					handler.removeCallbacks(deviceConnRunnable);
					deviceConnRunnable = null;
				}
				bluetoothHandler.stopBluetoothChatService();
			}
		} catch (Exception r) {
			r.printStackTrace();
		}
	}
}
