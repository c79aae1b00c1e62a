/*
 * Wraps the default Bluetooth adapter and one BluetoothChatService for a caller that supplies a
 * Context and a Handler. The expected order is: BluetoothEnable (or reOpenBluetooth or
 * closeBluetooth) to cache the adapter, then initBluetoothChatService to build the service around
 * the caller's Handler, then startBluetoothChatService, then connectDevice with a MAC address. The
 * address can come from DeviceListActivity's result Intent. The service reports back through that
 * Handler, and the MESSAGE_* codes and key names here describe those messages. onStop or the stop
 * and destroy methods end the service, and every call after the adapter check catches and reports
 * its own exceptions.
 */
package com.huawei.it.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.utils.LogUtil;

public class BluetoothHandler {

    /**
     * Debugging
     */
    public static final String TAG = "BluetoothHandler";


    // Message types sent from the BluetoothChatService Handler
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

    // Key names received from the BluetoothChatService Handler
    public static final String DEVICE_NAME = "device_name";
    public static final String TOAST = "toast";

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;

    /**
     * Holds the same key string as DeviceListActivity.EXTRA_DEVICE_ADDRESS, but
     * connectDevice(Intent) reads the activity's constant, not this one.
     */
    public static String EXTRA_DEVICE_ADDRESS = "device_address";

    private Context context;
    /**
     * 用于连接手机蓝牙和设备蓝牙的类
     */
    private BluetoothChatService mChatService = null;

    private BluetoothAdapter mBluetoothAdapter;

    private Handler mHandler;

    public BluetoothHandler(Context context, Handler mHandler){
        this.context = context;
        this.mHandler = mHandler;
    }

    /**
     * Returns 1 when the device has no adapter (after showing a toast), 2 when Bluetooth is off
     * and 0 when it is on. It also caches the adapter that connectDevice depends on.
     */
    public int BluetoothEnable(){
        // 配置蓝牙适配器
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        int istateid = 1;
        if(mBluetoothAdapter == null)
            Toast.makeText(context, R.string.bt_not_enabled_leaving,
                    Toast.LENGTH_LONG).show();
        else{
            istateid = !mBluetoothAdapter.isEnabled() ? 2 : 0;
        }
        return istateid;
    }

    /**
     * When Bluetooth is on, it is disabled and then enabled again. When it is off, it is only
     * enabled. Any exception is logged rather than thrown.
     */
    public void reOpenBluetooth(){
        try{
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if(mBluetoothAdapter != null){
                if(mBluetoothAdapter.isEnabled())
                    mBluetoothAdapter.disable();
                mBluetoothAdapter.enable();
            }
        } catch (Exception ex){
            LogUtil.d(TAG, "closeBluetooth error:", ex);
        }
    }

    /**
     * Fetches the adapter if it has not been cached yet, then turns Bluetooth off only if it is
     * on. Failures are logged.
     */
    public void closeBluetooth(){
        try{
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if(mBluetoothAdapter.isEnabled())
                mBluetoothAdapter.disable();
        } catch (Exception ex){
            LogUtil.d(TAG, "closeBluetooth error:", ex);
        }
    }

    /**
     * Stops the service but keeps the mChatService reference, so reStartBluetoothChatService can
     * reuse it.
     */
    public void onStop(){
        //关闭
        stopBluetoothChatService();
    }

    public void registerReceiver(){
    }

    public void unregisterReceiver(){
    }

    /**
     * Must run before any start or connect call, since all of them skip or fail while mChatService
     * is null. A second call replaces the reference without stopping the earlier service.
     */
    public void initBluetoothChatService(){
        mChatService = new BluetoothChatService(context, mHandler);
    }

    public void startBluetoothChatService(){
        if (mChatService != null) {
            // The service is started only when it reports state 0. In any other state, or before
            // init, this does nothing.
            if (mChatService.getState() == 0) {
                mChatService.start();
            }
        }
    }

    public void stopBluetoothChatService(){
        try{
            if (mChatService != null) {
                mChatService.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void destoryBluetoothChatService(){
        try{
            if (mChatService != null) {
                mChatService.stop();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Unlike startBluetoothChatService, this calls start whatever the current state is.
     */
    public void reStartBluetoothChatService(){
        try{
            if (mChatService != null) {
                mChatService.start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 连接设备
     *
     * @param data          携带要连接设备MAC地址的Intent
     * @param secure        未使用
     */
    public void connectDevice(Intent data, boolean secure) {
        // Needs initBluetoothChatService to have run and the Intent to carry extras. Otherwise the
        // exception is caught, printed, and no connection is tried.
        try{
            //如果连接状态为已连接(3)，则重启蓝牙聊天服务
            if (mChatService.getState() == 3) {
                reStartBluetoothChatService();
            }

            //get the MAC ADDRESS
            String address = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

            // mBluetoothAdapter is set only by BluetoothEnable, reOpenBluetooth or closeBluetooth.
            // If none of them ran, this returns without connecting.
            if(address != null && mBluetoothAdapter != null){
                //get the BLuetoothDevice Object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if(device != null){
                    //attemt to connect to the device
                    //通过地址拿到设备，进行链接
                    mChatService.connect(device);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Same flow as the Intent overload, but the address is passed directly. The secure flag is not
     * read.
     */
    public void connectDevice(String address, boolean secure) {
        try{
            //如果连接状态为已连接(3)，则重启蓝牙聊天服务
            if (mChatService.getState() == 3) {
                reStartBluetoothChatService();
            }
            if(address != null && mBluetoothAdapter != null){
                //get the BLuetoothDevice Object
                BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if(device != null){
                    //attemt to connect to the device
                    //通过地址拿到设备，进行链接
                    mChatService.connect(device);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
