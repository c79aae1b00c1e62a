/*
 * Shows paired devices, lets the user scan for nearby ones, and finishes with the chosen device's
 * MAC address under EXTRA_DEVICE_ADDRESS and RESULT_OK, or with RESULT_CANCELED. Two index-aligned
 * lists drive it: the adapter's listSouce holds the text shown per row, and deviceList holds the
 * MAC address or label at the same position. hmSouce marks which positions are section headers.
 * onCreate fills the paired section, doDiscovery clears everything and starts a scan, and
 * mReceiver appends found devices and a placeholder when the scan ends empty. The click listener
 * reads deviceList by row position.
 */
package com.huawei.it.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.ces.R;
import com.huawei.it.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * 这个类是对于选择连接哪一个设备的，只是显示出已配对的设备和新发现的设备的名字，
 * 如果没有蓝牙适配器，则会显示没有打开蓝牙
 */
public class DeviceListActivity extends Activity{

    private static final String TAG = "DeviceListActivity";

    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    // adapter
    private DeviceListAdapter deviceListAdapter;
    
    // 蓝牙设备adapter
    private BluetoothAdapter mBtAdapter;

    // 搜索按键
    private ImageView scanButton;
    // 标题
    private TextView titleText;
    private Animation anim;
    
    /**
     * Must stay the same length and order as deviceListAdapter.listSouce, because a clicked row's
     * position indexes this list.
     */
    public List<String> deviceList = new ArrayList<String>();
    
    private View view;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 设置窗口
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The inflated root is kept in a field.
        view = this.getLayoutInflater().inflate(R.layout.device_list, null);

        setContentView(view);

        // 设置空的结果，用于取消蓝牙连接，使用户返回前一个活动
        setResult(Activity.RESULT_CANCELED);

        titleText = (TextView) findViewById(R.id.title);
        
        //加载界面效果
        anim = AnimationUtils.loadAnimation(this, R.anim.search_rotate);  
        //匀速旋转
        anim.setInterpolator(new LinearInterpolator());
        
        // 配置搜索按键
        scanButton = (ImageView)findViewById(R.id.button_scan);
        scanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doDiscovery();
            }
        });
        
        Button cancelbutton = (Button)findViewById(R.id.buttn_cancel);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	//取消搜索
            	if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            		mBtAdapter.cancelDiscovery();
            		
                    scanButton.clearAnimation();
                }
            	
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // adapter用于发送新设备和配对设备
        ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
        deviceListAdapter = new DeviceListAdapter();
        pairedListView.setAdapter(deviceListAdapter);
        pairedListView.setOnItemClickListener(mDeviceClickListener);

        // 注册广播接收器为BluetoothDevice.ACTION_FOUND（新设备被发现）
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver handles both the found and scan-finished actions, so onDestroy only needs a
        // single unregister.
        this.registerReceiver(mReceiver, filter);

        // 注册广播接收器为BluetoothAdapter.ACTION_DISCOVERY_FINISHED（扫描完成）
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        this.registerReceiver(mReceiver, filter);

        // 获得的本地蓝牙适配器
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();

        // The key is the row's index, taken before the add. With an empty list the header sits at
        // position 0, and the adapter treats it as a non-clickable title row.
        deviceListAdapter.hmSouce.put(deviceListAdapter.listSouce.size(), getString(R.string.title_paired_devices));
        deviceListAdapter.listSouce.add(getString(R.string.title_paired_devices));
        deviceList.add(getString(R.string.title_paired_devices));
        // 得到一组的配对设备
        if(mBtAdapter != null){
        	Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();

            // 请求到设备列表
            if (pairedDevices != null && pairedDevices.size() > 0) {
                //查找已配对设备
                for (BluetoothDevice device : pairedDevices) {
                    // Paired devices are deduplicated by address, and each row adds to both lists
                    // together to keep them aligned.
                    if(!deviceList.contains(device.getAddress())){
                            deviceList.add(device.getAddress());
                            deviceListAdapter.listSouce.add(device.getName());
                    }
                }
            } else {
                // The placeholder is stored in both lists so its position matches, and the click
                // listener recognises it by this text.
                String noDevices = getResources().getText(R.string.none_paired).toString();
                deviceListAdapter.listSouce.add(noDevices);
                deviceList.add(noDevices);
            }
        } else {
            String noDevices = getResources().getText(R.string.bt_not_enabled_leaving).toString();
            deviceListAdapter.listSouce.add(noDevices);
            deviceList.add(noDevices);
        }
        deviceListAdapter.notifyDataSetChanged();
    }

    @Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Relies on scanButton having been set in onCreate.
        scanButton.clearAnimation();
        // 确保我们没有扫描设备
        if (mBtAdapter != null && mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }

        // 取消注册广播接收器
        this.unregisterReceiver(mReceiver);
    }

    /**
    *启动设备查找过程
    */
    private void doDiscovery() {
        LogUtil.d(TAG, "doDiscovery()");

        scanButton.startAnimation(anim);
        
        // Clearing all three structures drops the paired section while a scan is shown, and it
        // also resets the header positions in hmSouce.
        deviceList.clear();
        deviceListAdapter.listSouce.clear();
        deviceListAdapter.hmSouce.clear();
        deviceListAdapter.notifyDataSetChanged();
        // 在标题中显示一条消息，同时该过程运行
        titleText.setText(R.string.scanning);

        // 打开副标题
        if(!deviceListAdapter.listSouce.contains(getString(R.string.title_other_devices))){
            // The header is placed at the current size, which is 0 right after the clear, so it
            // becomes the first row of the scan results.
            deviceListAdapter.hmSouce.put(deviceListAdapter.listSouce.size(), getString(R.string.title_other_devices));
	        deviceListAdapter.listSouce.add(getString(R.string.title_other_devices));
	        deviceList.add(getString(R.string.title_other_devices));
	        deviceListAdapter.notifyDataSetChanged();
        }else{
	        deviceListAdapter.listSouce = deviceListAdapter.listSouce.subList(0, deviceListAdapter.listSouce.indexOf(getString(R.string.title_other_devices)) + 1);
	        deviceList.subList(0, deviceList.indexOf(getString(R.string.title_other_devices)) + 1);
	        deviceListAdapter.notifyDataSetChanged();
        }

        // 打开蓝牙的发现过程
        if(mBtAdapter != null && !mBtAdapter.isDiscovering())
            mBtAdapter.startDiscovery();
    }
    
    

    /**
    *对于连接设备，view列信息进行.点击
    */
    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> av, View v, int position, long arg3) {
            // 取消发现，准备连接设备
            if(mBtAdapter != null && mBtAdapter.isDiscovering())
                mBtAdapter.cancelDiscovery();

            // 获取设备的MAC地址
            Intent intent = new Intent();
            try{
                    // The position comes from the ListView, and header rows never get here because
                    // the adapter disables them. The entry is the MAC address, or a placeholder
                    // label for the empty or no-adapter rows.
                    String info = deviceList.get(position);

                    // Placeholder rows are not headers, so they are clickable. Picking one cancels
                    // instead of returning a label as an address.
                    if(info.equals(getString(R.string.none_paired)) || info.equals(getString(R.string.none_found)) || info.equals(getString(R.string.bt_not_enabled_leaving))){
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        return;
                    }


                    // 创建结果Intent并插入MAC地址
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, info);

                    // 设置结果，并返回这个活动
                    setResult(Activity.RESULT_OK, intent);
            }catch (Exception e){
                    // An index outside deviceList, or any other failure, ends the activity
                    // cancelled rather than crashing.
                    setResult(Activity.RESULT_CANCELED);
            }
            finish();
        }
    };

    /**
    *BroadcastReceiver用于接收BluetoothDevice.ACTION_FOUND（被发现的设备）和
    *BluetoothAdapter.ACTION_DISCOVERY_FINISHED（完成扫描）广播
    */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // 每当一个新的设备被发现
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //从Intent中得到蓝牙设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // 如果它已经被配对,则跳过它，因为它已经被列入列表
                if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                    // A leftover "none found" row is removed from both lists at once, so the
                    // indexes stay aligned.
                    if(deviceListAdapter.listSouce.contains(getResources().getText(R.string.none_found).toString())){
                        String noDevices = getResources().getText(R.string.none_found).toString();
                        deviceListAdapter.listSouce.remove(noDevices);
                        deviceList.remove(noDevices);
                    }
                    // 将设备名称和MAC地址作为新项添加到列表
                    if(!deviceListAdapter.listSouce.contains(device.getName())){
                        deviceListAdapter.listSouce.add(device.getName());
                        deviceList.add(device.getAddress());
                        deviceListAdapter.notifyDataSetChanged();
                    }
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {//当发现过程已经完成时
                //恢复Activity的标题
                scanButton.clearAnimation();
                titleText.setText(R.string.select_device);
                //看是否有新的设备被发现
                if (deviceListAdapter.listSouce.size() - deviceListAdapter.listSouce.indexOf(getString(R.string.title_other_devices)) - 1 <= 0 ){
                	String noDevices = getResources().getText(R.string.none_found).toString();
                	deviceListAdapter.listSouce.add(noDevices);
                	deviceList.add(noDevices);
                	deviceListAdapter.notifyDataSetChanged();
                }
            }
        }
    };
    
    /**
     * Renders listSouce. Positions that are keys in hmSouce are drawn as title rows, and all other
     * positions as device rows.
     */
    class DeviceListAdapter extends BaseAdapter{
    	public List<String> listSouce = new ArrayList<String>();
    	public HashMap<Integer,String> hmSouce = new HashMap<Integer,String>();

		@Override
		public int getCount() {
			return listSouce.size();
		}

		@Override
		public Object getItem(int position) {
			return listSouce.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override 
	    public boolean isEnabled(int position){ 
	        // Header positions report as disabled, so the ListView does not deliver clicks for
	        // them to mDeviceClickListener.
	        return !hmSouce.containsKey(position);
	    } 
		
		/**
		 * Holds whichever row's holder was bound most recently. getView rebinds it on every call
		 * before using it.
		 */
		private ViewHolder holder;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {    
			// A recycled view carries its ViewHolder in its tag, so the child views are looked up
			// only once per inflated row.
			if(convertView==null){    
				holder=new ViewHolder();    
				convertView=DeviceListActivity.this.getLayoutInflater().inflate(R.layout.device_name, null);
				holder.titleLayout = (LinearLayout) convertView.findViewById(R.id.device_name_title_layout);
				holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.device_name_content_layout);
				holder.textTitle = (TextView) convertView.findViewById(R.id.title_paired_devices);    
				holder.textContent = (TextView) convertView.findViewById(R.id.device_name_content);
				convertView.setTag(holder); 
			}else{ 
				holder=(ViewHolder)convertView.getTag();    
			}    
			
	        if(hmSouce.containsKey(position)){
	        	holder.titleLayout.setVisibility(View.VISIBLE);
	        	holder.contentLayout.setVisibility(View.GONE);
	        	holder.textTitle.setText(hmSouce.get(position));
	        	convertView.setBackgroundResource(R.color.white);
	        }else{
	        	holder.titleLayout.setVisibility(View.GONE);
	        	holder.contentLayout.setVisibility(View.VISIBLE);
	        	holder.textContent.setText(listSouce.get(position));
	        	// Parity uses the raw position, which includes the header rows. For example, the
	        	// first device under a header at position 0 sits at position 1 and gets the grey
	        	// background.
	        	if ((position%2)== 0) {
	        		convertView.setBackgroundResource(R.drawable.view_report_add_child_bg_white);
				} else {
					convertView.setBackgroundResource(R.drawable.view_report_add_child_bg_grey);
				}
	        }
	        	
			return convertView;    
		}    
		class ViewHolder{    
			TextView textTitle;    
			TextView textContent;
			LinearLayout contentLayout; 
			LinearLayout titleLayout;
		}
    }
}
