/*
 * Hosts the home screen: a top bar with a settings button, three image tiles that open the site
 * count, site sign and subcontractor confirmation flows, and a help link. onCreate builds the
 * views, starts location updates and registers a connectivity receiver. Whenever a network becomes
 * connected, that receiver triggers a background report submission. onResume reapplies the stored
 * language and redraws the tiles once layout gives them a width. A handler-posted runnable and the
 * exitIndex counter implement a press-back-twice exit. onDestroy undoes the onCreate setup.
 */
package com.huawei.it.main;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.LocationClient;
import com.huawei.ces.R;
import com.huawei.it.configuration.FeaturesActivity;
import com.huawei.it.configuration.SettingActivity;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.App;
import com.huawei.it.sitecount.SiteListActivity;
import com.huawei.it.sitesign.SiteDownloadFragment;
import com.huawei.it.sitesign.SiteSignMainFragment;
import com.huawei.it.subconcount.ViewReportConfirmFragment;
import com.huawei.it.utils.AutoSubmitReport;
import com.huawei.it.utils.LanguageUtil;
import com.huawei.it.utils.LocationUtil;
import com.huawei.it.utils.LogUtil;
import com.huawei.mjet.common.Commons;

public class MainActivity extends Activity implements View.OnClickListener 
{   
	public static final String TAG = "MainActivity";
	public static final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    /*初始化数据定位服务*/
    private LocationClient mLocClient;
    
    private App app;
    private Handler handler;
    private ImageButton right_btn;
    /**
     * Views found in initImage; initDataSouce and createImages rely on them being set before
     * onResume runs.
     */
    private ImageView main_site_count,main_site_sign,main_subcon_count;
    private ExitRunnable exitRunnable;
    private TextView textView;
    /**
     * Counts back presses within the exit window; ExitRunnable resets it to 0.
     */
    private int exitIndex = 0;
    private NetworkStateBroadcast broadcast;
    /**
     * Created lazily on the first tile click and then reused.
     */
    private SQLiteDBManipulator sqlieDB;
    
    
    /**
     * Screen metrics; their width is the fallback when the tile has no measured width yet.
     */
    private DisplayMetrics dis;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    	/*去除标题栏*/
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        /*引用布局*/
        setContentView(R.layout.main);
        
        app = (App)getApplication();
        app.addActivity(this);
        
        dis = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dis);
        
        handler = new Handler();
        
        /*初始化Action Bar+初始化主界面视图*/
        initTopBar();
        initImage();
        mLocClient = app.mLocationClient;
        LocationUtil.startLocation(mLocClient);
        
        /*注册网络状态改变广播*/
        IntentFilter filter = new IntentFilter();
        filter.addAction(MainActivity.CONNECTIVITY_CHANGE);
        broadcast = new NetworkStateBroadcast();
        // Must stay paired with the unregisterReceiver call in onDestroy.
        this.registerReceiver(broadcast, filter);
    }
    
    /**
     * 根据网络状态，获得网络状态，TRUE表示已经联网，FALSE表示末联网
     */
    private boolean getNetWorkState(){
    	// Returns true only when an active network exists and reports CONNECTED; with no active
    	// network, info is null and the result is false.
    	ConnectivityManager cm = (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if(info != null && info.getState() == NetworkInfo.State.CONNECTED){
		  	return true;
        }else
        	return false;
    }
    
    /**
     * 初始化Action bar
     */
    void initTopBar(){
    	 RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.main_top);
    	 top_layout.setBackgroundResource(Commons.getThemeResourceId(this,
                 "mjet_nav_bg"));
    	 right_btn = (ImageButton) findViewById(R.id.main_right_btn);
    	 right_btn.setOnClickListener(new View.OnClickListener() {
		         @Override
		         public void onClick(View v) {
			        Intent in = new Intent();
			        in.setClass(MainActivity.this, SettingActivity.class);
			        // The request code 1 is not checked in onActivityResult; any RESULT_OK from a
			        // started activity reapplies the language.
			        in.putExtra("backCode", 273);
			        startActivityForResult(in , 1);
		         }
         	});
     }
    @Override
    protected void onResume() {
    	// The stored language is applied before initDataSouce, so the help text and tile labels
    	// read with getString come after the switch.
    	if(LanguageUtil.getLanguage(this) !=null){
	    	LogUtil.d(TAG, "onResume..........."+LanguageUtil.getLanguage(this));
	    	LanguageUtil.changeSystemLanguage(this, LanguageUtil.getLanguage(this));
    	}
    	initDataSouce();
    	super.onResume();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		Intent intent) {
    	if(resultCode == RESULT_OK && LanguageUtil.getLanguage(this)!=null){
	    	LogUtil.d(TAG, "onActivityResult..........."+LanguageUtil.getLanguage(this));
	    	LanguageUtil.changeSystemLanguage(this, LanguageUtil.getLanguage(this));
    	}
    	super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override 
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
    	boolean result = true;
    	// Back is always consumed (returns true); other keys go to the default handling.
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		// First press: any pending reset is cancelled, and a new one is posted 3000 ms ahead
    		// with a toast. A second press before it fires reaches exitIndex 2 and finishes. A
    		// third press does nothing.
    		exitIndex++;
    		if(exitIndex == 1){
    			if(exitRunnable!=null)
    			{
    				handler.removeCallbacks(exitRunnable);
    				exitRunnable = null;
    			}
    			exitRunnable = new ExitRunnable();
    			handler.postDelayed(exitRunnable, 3000);
    			Toast.makeText(this, R.string.exit_app,Toast.LENGTH_SHORT).show();
    		}
    		else if(exitIndex == 2){
    			if(app!=null)
    			{
    				app.onTerminate();
    			}
    			result = true;
    			finish();
    		}
    	}
    	else
    		result = super.onKeyDown(keyCode, event);
    	
    	return result;
	}
    
    /**
     * 延时结束后，重置退出计数
     * 
     */
	class ExitRunnable implements Runnable{

		@Override
		public void run() {
			// Runs 3000 ms after the first back press, so the next press counts as a first press
			// again.
			exitIndex = 0;
			exitRunnable = null;
		}
		
	};
	
    @Override 
    protected void onDestroy()
    {
    	/*退出应用首先将蓝牙引擎关闭*/
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if(mBluetoothAdapter!=null && mBluetoothAdapter.isEnabled())
			mBluetoothAdapter.disable();
		/*退出定位服务*/
		if(mLocClient!=null){
			 mLocClient.stop();
		}
    	// Removing the pending reset keeps the handler from running it after the activity is gone.
    	if(exitRunnable!=null){
			handler.removeCallbacks(exitRunnable);
			exitRunnable = null;
		}
    	if(app!=null)
    	{
    		app.removeActivity(this);
			app.onTerminate();
			
		}
    	// Pairs with registerReceiver in onCreate.
    	unregisterReceiver(broadcast);
    	super.onDestroy();
    }
    
    /**
     * 初始化图片
     */
    void initImage(){
    	/*初始化图片控件*/
        main_site_count = (ImageView)findViewById(R.id.main_site_count);
        main_site_sign = (ImageView)findViewById(R.id.main_site_sign);
        main_subcon_count = (ImageView)findViewById(R.id.main_subcon_count);
        
        main_site_count.setOnClickListener(this);
        main_site_sign.setOnClickListener(this);
        main_subcon_count.setOnClickListener(this);
        
        /*初始化功能介绍*/
        textView = (TextView)findViewById(R.id.main_help);
        textView.setOnClickListener(this);
    }
    
    /**
     * 初始化数据
     */
    void initDataSouce(){
    	Spanned sp;
    	sp = Html.fromHtml("<u>"+getString(R.string.help)+"</u>");
        textView.setText(sp);
    	// The bitmaps are drawn only after layout because createImages sizes them from
    	// main_site_count.getWidth(). The listener removes itself on first call, so each onResume
    	// draws the tiles once.
    	ViewTreeObserver vto = main_subcon_count.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {
				main_subcon_count.getViewTreeObserver().removeGlobalOnLayoutListener(this);
	        	main_site_count.setImageBitmap(createImages(MainActivity.this, 
	        			R.drawable.main_item_bg_large, R.drawable.main_site_count, R.color.color_site_count_red, getString(R.string.main_site_count), getString(R.string.main_site_count_info)));
	        	main_site_sign.setImageBitmap(createImages(MainActivity.this, 
	        			R.drawable.main_item_bg_large, R.drawable.main_site_sign, R.color.color_site_sign_blue, getString(R.string.main_site_sign), getString(R.string.main_site_sigb_info)));
	        	main_subcon_count.setImageBitmap(createImages(MainActivity.this, 
	        			R.drawable.main_item_bg_large, R.drawable.main_subcon_count, R.color.color_subcon_count_green, getString(R.string.main_subcon_count), getString(R.string.main_subcon_count_info)));
			}
        });
    }

	@Override
	public void onClick(View v) {
		Intent in = new Intent();
		
		// The default case ignores clicks from any other view.
		switch (v.getId()) {
		case R.id.main_site_count://进入到现场台账
			Intent in1 = new Intent();
			if(sqlieDB == null){
				sqlieDB = new SQLiteDBManipulator(this);
			}
			/*判断是否有保存的站点数据*/
			if(sqlieDB.isHasSite(false)){
				/*有保存数据,判断站点是否全部提交*/
				if(sqlieDB.isSubmitOver()){
					/*已经全部提交，不能取消，不能修改站点数据*/
					in1.setClass(this, SiteDownloadFragment.class);
					in1.putExtra("intentCode", 1);
					startActivity(in1);
				}else{
					/*未提交，需要提示*/
					in1.setClass(this, SiteListActivity.class);
					startActivity(in1);
				}
			}else{
				/*无站点，进入站点下载页面.标题为现场台账*/
				in1.setClass(this, SiteDownloadFragment.class);
				in1.putExtra("intentCode", 1);
				startActivity(in1);
			}
			
			break;
		case R.id.main_site_sign:// 进入到分包商现场确认,站点清单
			in = new Intent();
			if(sqlieDB == null){
				sqlieDB = new SQLiteDBManipulator(this);
			}
			// The site sign tile goes straight to its main screen when isHasSite(true) reports
			// data, otherwise to the download screen with intentCode 2.
			if(sqlieDB.isHasSite(true)){
				in.setClass(this, SiteSignMainFragment.class);
				startActivity(in);
			}else{
				in.setClass(this, SiteDownloadFragment.class);
				in.putExtra("intentCode", 2);
				startActivity(in);
			}
			break;
		case R.id.main_subcon_count:// 进入到分包商确认
			in.setClass(this, ViewReportConfirmFragment.class);
			startActivity(in);
			break;
		case R.id.main_help:
			Intent intent = new Intent(this, FeaturesActivity.class);
			startActivity(intent);
			break;
		default:
			break;
		}
	}
	/**
	 * 创建图片
	 */
	public Bitmap createImages(Context mContext,int bitmapId,int centerBitmapId,int color,String text1,String text2){
		// Composes a tile from an icon, a title and a description on a light translucent
		// background. On any exception, only the plain decoded icon is returned.
		Bitmap newBitmap = null;
		try {
			// A mutable ARGB_8888 copy is made and the decoded original is not kept; the copy is
			// recycled once drawn.
			Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(), centerBitmapId).copy(Bitmap.Config.ARGB_8888, true);
			// All three tiles use main_site_count's width, or the screen width if it is still 0.
			int baseWidth = main_site_count.getWidth();
			if(baseWidth==0){
				baseWidth = dis.widthPixels;
			}
			// Height is 1.5 times the icon height. For a 100 px icon, baseHeight is 150, and the
			// icon is drawn at (25, 25), centred vertically with the same left margin.
			int baseHeight = bm.getHeight()*3/2;
			LogUtil.d("createImages", new StringBuilder(String.valueOf(main_site_count.getWidth())).append("<>").append(dis.widthPixels).toString());
			/*设置输出图片的宽高以及色彩方式*/
			newBitmap = Bitmap.createBitmap(baseWidth, baseHeight,Bitmap.Config.ARGB_8888);
			/*初始化画图工具*/
			Canvas canvas = new Canvas(newBitmap);
			canvas.drawARGB(200, 224, 226, 228);
			/*将中心图标画到上面*/
			canvas.drawBitmap(bm,(baseHeight-bm.getHeight())/2,(baseHeight-bm.getHeight())/2,null);
			Paint textpaint = new Paint();
			textpaint.setColor(getResources().getColor(color));
			textpaint.setTextSize(mContext.getResources().getDimension(R.dimen.main_font_size));
			textpaint.setAntiAlias(true);
			Rect rect = new Rect();
			/*计算文字的大小，以便创建矩形需要用*/
			textpaint.getTextBounds(text1, 0, text1.length(), rect);
			/*写成中间的那块文字*/
			canvas.drawText(text1,baseHeight-bm.getHeight()+bm.getWidth(),(baseHeight-bm.getHeight())/2+rect.height()+5,textpaint);
			
			/*绘制下方的说明文字*/
			textpaint.reset();
			textpaint.setColor(getResources().getColor(R.color.text_grey_1));
			textpaint.setTextAlign(Paint.Align.LEFT);
			textpaint.setTextSize(mContext.getResources().getDimension(R.dimen.main_font_size_small));
			textpaint.setStrokeWidth(1);
			textpaint.setAntiAlias(true);
			// Description baseline is (100 + 150) / 2 - 5 = 120 for a 100 px icon.
			canvas.drawText(text2,baseHeight-bm.getHeight()+bm.getWidth(),(bm.getHeight()+baseHeight)/2-5,textpaint);
			bm.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			newBitmap = BitmapFactory.decodeResource(mContext.getResources(),centerBitmapId);
		}
		return newBitmap;
	}
	/**
	 * 网络状态广播
	 *
	 */
	class NetworkStateBroadcast extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// On each connectivity change with a connected network, a new AutoSubmitReport is
			// created and submitInBack(false) is called; disconnects do nothing.
			if(intent.getAction().equals(CONNECTIVITY_CHANGE)){
				if(getNetWorkState()){
					LogUtil.d(TAG,"CONNECTIVITY_CHANGE");
					/*提交数据*/
					AutoSubmitReport auto = new AutoSubmitReport(MainActivity.this, app);
					auto.submitInBack(false);
				}
			}
		}
		
	}
}
