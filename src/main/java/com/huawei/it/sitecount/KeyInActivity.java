/*
 * Lets the user record one counted item for a site by typing or receiving an SN, an item code, a
 * quantity and a memo, and saves it as a SiteCountDetail row in the local SQLite database. Text
 * watchers look items up in that database to fill the read-only model and unit fields, and they
 * restrict the quantity format. The save button runs checkInfo, then updateSNData, which checks
 * for a duplicate SN and may parse the SN through parserSN, then SaveSN builds the row and save
 * writes it. The fields itemDetails, isChecked and stopOperation carry state between these steps
 * and the confirm dialog.
 */
package com.huawei.it.sitecount;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.utils.ParserSNUtil;
import com.huawei.it.utils.ScanOperation;
import com.huawei.it.utils.WebServiceUtil;
import com.huawei.mjet.common.Commons;

import java.util.List;

/**
 * Implements the click, focus and scan-callback interfaces itself, so a single onClick and a
 * single onFocusChange switch on the view id for every button and field.
 */
public class KeyInActivity extends Activity implements View.OnClickListener,View.OnFocusChangeListener,ScanOperation.ICallBack{
	
	
	private EditText sn_edit;
	private EditText item_edit;
	private EditText model_edit;
	private EditText qty_edit;
	private EditText unit_edit;
	private EditText memo_edit;
	private ImageButton leftBtn;
	private Button rightBtn;
	private ImageView sn_clearBtn;
	private ImageView item_clearBtn;
	private ImageView qty_clearBtn;
	private ImageView memo_clearBtn;
	private ImageView seaarchBtn;
	private LinearLayout saveBtn;
	private TextView keyin_item_left;
	private TextView keyin_item_right;
	private InputMethodManager inputMethodManager;
	//菜单按钮返回标记
	public static final int MSG_ITEM_LIST_RESULT_CODE = 33;
	/**
	 * Mode passed in by the caller. KEYIN_STATUS chooses which top-bar button shows and is the
	 * only mode in which parserSN checks the SN.
	 */
	private int intentCode;
	private SiteDetail siteDetail;
	private SQLiteDBManipulator db;
	private Toast toast;
	private SoundPool sp;
	private int soundId = 0;
	/**
	 * Item looked up most recently. Its description is copied into the saved row, and it is
	 * replaced whenever the item text stops matching it.
	 */
	private ItemDetails itemDetails;
	/**
	 * True once parserSN has run for the current entry, so updateSNData does not parse or ask
	 * again. save and the dialog's cancel button clear it.
	 */
	private boolean isChecked=false;
	//状态唯一标识1
	public static final int KEYIN_STATUS= 1;
	/**
	 * True while the unparsable-SN dialog is open. updateSNData ignores every save request until
	 * one of the dialog's buttons clears it.
	 */
	private boolean stopOperation=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyin_view);
		toast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		siteDetail = (SiteDetail) getIntent().getSerializableExtra("SiteDetail");
		intentCode = getIntent().getIntExtra("intentCode", 0);
		initTopBar();
		initView();
		initListener();
		// A preset SN is locked against editing. Setting it fires the SN watcher, which fixes qty
		// at 1.0 and may fill the item.
		String sn = getIntent().getStringExtra("sn");
		if(sn!=null){
			sn_edit.setText(sn);
			sn_edit.setEnabled(false);
		}
		db = new SQLiteDBManipulator(this);
		// Up to 4 simultaneous streams. The listener below plays the id stored in soundId once a
		// load finishes, so save and parserSN only need to call load and keep its result.
		sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		sp.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool,
					int sampleId, int status) {
				soundPool.play(soundId, 1, 1, 100, 0, 1);
				
			}
		});
	}
	
	private void initTopBar(){
		//设置topbar背景
	    RelativeLayout top_layout = (RelativeLayout) findViewById(R.id.keyin_top);
		top_layout.setBackgroundResource(Commons.getThemeResourceId(this, "mjet_nav_bg"));
	    
		leftBtn = (ImageButton) findViewById(R.id.keyin_left_btn);
		rightBtn= (Button) findViewById(R.id.keyin_right_btn);
		rightBtn.setText(R.string.finish);
		
		// In KEYIN_STATUS mode only the left button is visible, otherwise only the right one. Both
		// simply finish the activity.
		if(intentCode == KEYIN_STATUS){
			rightBtn.setVisibility(View.INVISIBLE);
		}else{
			leftBtn.setVisibility(View.INVISIBLE);
		}
		
		leftBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		
	}
	
	private void initView() {
		sn_edit=(EditText) findViewById(R.id.keyin_sn_edit);
		item_edit=(EditText) findViewById(R.id.keyin_item_edit);
		model_edit=(EditText) findViewById(R.id.keyin_model_edit);
		unit_edit=(EditText) findViewById(R.id.keyin_unit_edit);
		qty_edit=(EditText) findViewById(R.id.keyin_qty_edit);
		memo_edit=(EditText) findViewById(R.id.keyin_memo_edit);
		
		// Model and unit are never typed by the user. They are filled only from database lookups
		// or the item list result.
		model_edit.setEnabled(false);
		unit_edit.setEnabled(false);
		sn_clearBtn=(ImageView) findViewById(R.id.keyin_sn_clear_btn);
		item_clearBtn=(ImageView) findViewById(R.id.keyin_item_clear_btn);
		qty_clearBtn=(ImageView) findViewById(R.id.keyin_qty_clear_btn);
		memo_clearBtn=(ImageView) findViewById(R.id.keyin_memo_clear_btn);
		seaarchBtn=(ImageView) findViewById(R.id.keyin_search_btn);
		saveBtn=(LinearLayout) findViewById(R.id.keyin_save_btn);
		keyin_item_left = (TextView) findViewById(R.id.keyin_item_left);
		keyin_item_right = (TextView) findViewById(R.id.keyin_item_right);
		
		item_edit.requestFocus();
		// The item labels stay hidden while the item field has focus (requested just above), and
		// onFocusChange shows them when focus leaves.
		keyin_item_left.setVisibility(View.GONE);
		keyin_item_right.setVisibility(View.GONE);
	}
	
	private void initListener() {
		sn_edit.setOnFocusChangeListener(this);
		item_edit.setOnFocusChangeListener(this);
		qty_edit.setOnFocusChangeListener(this);
		memo_edit.setOnFocusChangeListener(this);
		
		sn_clearBtn.setOnClickListener(this);
		item_clearBtn.setOnClickListener(this);
		qty_clearBtn.setOnClickListener(this);
		memo_clearBtn.setOnClickListener(this);
		seaarchBtn.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		
		sn_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The clear icon appears only while the field both has text and has focus. The
				// same rule is repeated in onFocusChange for focus changes.
				if(s.length()>0&&sn_edit.hasFocus()){
					sn_clearBtn.setVisibility(View.VISIBLE);
				}else{
					sn_clearBtn.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				//sn为空时又可输入qty
				if(s.length()>0){
					qty_edit.setEnabled(false);
					qty_edit.setText("1.0");
					item_edit.setNextFocusDownId(R.id.keyin_memo_edit);
				}else{
					qty_edit.setEnabled(true);
					item_edit.setNextFocusDownId(R.id.keyin_qty_edit);
				}
				// SNs longer than 8 characters are parsed for an item code. Writing it into the
				// item field fires the item watcher, and a database hit then overrides the item,
				// model and unit with the stored values.
				if(s.length()>8){
					String item = ParserSNUtil.parserSn(s.toString());
					item_edit.setText(ParserSNUtil.parserSn(s.toString()));
					//扫码带出的item根据库中进行查询
					if(ParserSNUtil.parserSn(s.toString())!=null){
						ItemDetails itemDetail = db.queryItemDetailsByItem(item);
						//判断能否查询到
						if(itemDetail!=null){
							itemDetails = itemDetail;
							item_edit.setText(itemDetail.getItem());
							model_edit.setText(itemDetail.getModelName());
							unit_edit.setText(itemDetail.getUnit());
						}
					}
					qty_edit.setEnabled(false);
					qty_edit.setText("1.0");
				}
			}
		});
		
		item_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length()>0&&item_edit.hasFocus()){
					item_clearBtn.setVisibility(View.VISIBLE);
				}else{
					item_clearBtn.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
					String snStr = item_edit.getText().toString();
					// Only an exact 8-character item code triggers a lookup. Any other length
					// clears model and unit, so a partly typed code never keeps stale values.
					if(snStr.length()==8){
						ItemDetails itemDetail = db.queryItemDetailsByItem(snStr);
						if(itemDetail!=null){
							itemDetails = itemDetail;
							if(itemDetails!=null){
								model_edit.setText(itemDetails.getModelName());
								unit_edit.setText(itemDetails.getUnit());
							}
						}
					}else{
						model_edit.setText("");
						unit_edit.setText("");
					}
					// Details of another item are replaced by the bare item, with no description.
					if(itemDetails == null || !s.toString().equals(itemDetails.getItem())){
						itemDetails = new ItemDetails();
						itemDetails.setItem(s.toString());
					}
			}
		});
		
		qty_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				if(s.length()>0&&qty_edit.hasFocus()){
					qty_clearBtn.setVisibility(View.VISIBLE);
				}else{
					qty_clearBtn.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				String str = s.toString();
				int strLength = str.length();
				// A blank field is allowed while typing. checkInfo rejects it at save time.
				if("".equals(str.trim())){
					return;
				}
				// Deleting from the Editable here re-runs this watcher on the shorter text. A lone
				// point is removed, leaving an empty field.
				if(".".equals(str)){
					s.delete(strLength-1, strLength);
					return;
				}else{
					// A trailing point is accepted as the user is still typing decimals, and it
					// also avoids parsing a number that has not been completed yet.
					if(str.endsWith(".")){
						return;
					}else{
						// A leading zero may only be followed by a point. For example, "05" loses
						// its last character and becomes "0".
						if(str.startsWith("0")){
							if(strLength>=2){
								if(!".".equals(str.substring(1, 2))){
									s.delete(strLength-1, strLength);
									return;
								}
							}
						}
					}
				}
				//qty不能超过999999
				if(Float.parseFloat(str)>=1000000){
					s.delete(strLength-1, strLength);
				}
				//qty小数点后不能超过2
				if(str.contains(".")){
					int point = str.indexOf(".");
					// More than two decimals are cut, e.g. "1.234": the point is at 1, 1 < 5-3, so
					// it becomes "1.23".
					if(point<strLength-3){
						s.delete(strLength-1, strLength);
					}
				}
				
			}
		});
		
		memo_edit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(s.length()>0&&memo_edit.hasFocus()){
					memo_clearBtn.setVisibility(View.VISIBLE);
				}else{
					memo_clearBtn.setVisibility(View.GONE);
				}
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.keyin_left_btn:
			finish();
			break;
		case R.id.keyin_right_btn:
			finish();
			break;
		// Clearing the SN fires its watcher, which enables qty again and restores the normal focus
		// order.
		case R.id.keyin_sn_clear_btn:
			sn_edit.setText("");
			sn_edit.requestFocus();
			break;
		case R.id.keyin_item_clear_btn:
			item_edit.setText("");
			model_edit.setText("");
			unit_edit.setText("");
			item_edit.requestFocus();
			break;
		// The selected item comes back through onActivityResult under this request code.
		case R.id.keyin_search_btn:
			intent = new Intent(KeyInActivity.this, ItemListActivity.class);
			startActivityForResult(intent, MSG_ITEM_LIST_RESULT_CODE);
			break;
		case R.id.keyin_qty_clear_btn:
			qty_edit.setText("");
			qty_edit.requestFocus();
			break;
		case R.id.keyin_memo_clear_btn:
			memo_edit.setText("");
			memo_edit.requestFocus();
			break;
			//保存信息
		case R.id.keyin_save_btn:
			// Hiding the keyboard is only cosmetic, so any failure is logged and the save
			// continues.
			try {
				if (inputMethodManager == null)
					inputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputMethodManager.hideSoftInputFromWindow(saveBtn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			} catch (Exception e) {
				Log.d("ViewReportConfirmGragment", "键盘弹出Error", e);
			}
			// 判断Item、Qty是否存在如不存在提示填写
			if(checkInfo()){
				// Saves entered here always go through the manual (non-camera) path, so the typed
				// qty is used rather than a forced 1.0.
				updateSNData(sn_edit.getText().toString(), false);
			}
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (v instanceof EditText) {
			EditText editText = (EditText) v;
			// On focus, the cursor of an enabled, non-empty field moves to the end of its text so
			// typing appends.
			if(editText.getText().length() > 0 && hasFocus && editText.isEnabled()){
				editText.setSelection(editText.getText().length());
			}
		}
		switch (v.getId()) {
		case R.id.keyin_sn_edit:
			if(sn_edit.getText().length()>0&&hasFocus){
				sn_clearBtn.setVisibility(View.VISIBLE);
			}else{
				sn_clearBtn.setVisibility(View.GONE);
			}
			break;
		case R.id.keyin_item_edit:
			if(hasFocus){
				keyin_item_left.setVisibility(View.GONE);
				keyin_item_right.setVisibility(View.GONE);
			}else{
				keyin_item_left.setVisibility(View.VISIBLE);
				keyin_item_right.setVisibility(View.VISIBLE);
			}
			if(item_edit.getText().length()>0&&hasFocus){
				item_clearBtn.setVisibility(View.VISIBLE);
			}else{
				item_clearBtn.setVisibility(View.GONE);
			}
			break;
		case R.id.keyin_qty_edit:
			if(qty_edit.getText().length()>0&&hasFocus){
				qty_clearBtn.setVisibility(View.VISIBLE);
			}else{
				qty_clearBtn.setVisibility(View.GONE);
			}
			break;
		case R.id.keyin_memo_edit:
			if(memo_edit.getText().length()>0&&hasFocus){
				memo_clearBtn.setVisibility(View.VISIBLE);
			}else{
				memo_clearBtn.setVisibility(View.GONE);
			}
			break;

		default:
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case MSG_ITEM_LIST_RESULT_CODE:
			if (resultCode == RESULT_OK) {
				// A returned ItemDetails fills all three item fields and becomes the current
				// itemDetails. A null item clears the fields instead.
				itemDetails = (ItemDetails) data.getSerializableExtra("ItemDetails");
				if (itemDetails!=null) {
					item_edit.setText(itemDetails.getItem());
					unit_edit.setText(itemDetails.getUnit());
					model_edit.setText(itemDetails.getModelName());
				}else{
					item_edit.setText("");
					unit_edit.setText("");
					model_edit.setText("");
				}
			}
			break;

		default:
			break;
		}
	}
	
	private void resetData(){
		
		// Clearing the SN fires its watcher, which re-enables qty as well. The explicit calls
		// below keep that state even without the watcher.
		sn_edit.setText("");
		item_edit.setText("");
		model_edit.setText("");
		qty_edit.setText("");
		unit_edit.setText("");
		memo_edit.setText("");
		qty_edit.setEnabled(true);
		// 保存后快捷方式到Qty编辑器
		item_edit.setNextFocusDownId(R.id.keyin_qty_edit);
		item_edit.requestFocus();
	}

	/**
	 * Returns true only when the item is non-blank and qty parses to a positive number. For
	 * example, "0.0" shows the qty message, and an unparsable qty returns false after only
	 * printing the stack trace, with no toast.
	 */
	private boolean checkInfo() {
		boolean valid = false;
		String itemStr = item_edit.getText().toString();
		String qtyStr = qty_edit.getText().toString();
		
		if(("").equals(itemStr.trim())){
			// A duration of 1 is Toast.LENGTH_LONG.
			Toast.makeText(this, getString(R.string.item_list_save_check), 1).show();
			item_edit.requestFocus();
			return valid;
		}
		
		if(("").equals(qtyStr.trim())){
			Toast.makeText(this, getString(R.string.item_list_save_check), 1).show();
			qty_edit.requestFocus();
			return valid;
		}
		
		try {
			if(Float.parseFloat(qtyStr)<=0){
				Toast.makeText(this, getString(R.string.item_list_save_check_qty), 1).show();
			}else{
				valid = true;
			}
				
		} catch (Exception e) {
			e.printStackTrace();
		}
		return valid;
	}

	private void updateSNData(String result, boolean isCamera) {
		Log.d("cc", "isExist=" + stopOperation);
		String s = result.trim();
		
		if(!stopOperation){
				// sn为空且为手动输入时直接按批次保存
				if (!isCamera && "".equals(s)) {
					SaveSN(false, true);
				}else{
					if (isCamera) {
						sn_edit.setText(s);
					}
					// 判断sn是否已存在
					if (!isExist(s)){
						// When isChecked is already set, parserSN is skipped. Otherwise parserSN
						// may open a dialog and return false, which defers the save to the
						// dialog's OK button.
						if(isChecked||parserSN(s, isCamera)){
							// A batch SN shows a notice and is then saved with an empty SN,
							// because SaveSN replaces the SN for batch entries.
							boolean isPici = ParserSNUtil.isPici(s);
							if (isPici) {
								Toast.makeText(KeyInActivity.this, getString(R.string.sn_pici), Toast.LENGTH_LONG)
										.show();
							}
							SaveSN(isCamera, isPici);
						}
					}
				}
		}
	}
	// sn，item，memo的保存
	private void SaveSN(boolean isCamera, boolean isPici) {
		// A site created on the device is written to the database before its first count row. It
		// is then read back so that siteDetail gets the database id that the row links to below.
		if (siteDetail.getIsCreated()==1) {
			String siteid = siteDetail.getSiteId();
			if(siteDetail.isCreateAutoAdd()){
				Log.e("SaveSN","....." + siteid);
				if (siteDetail.isCreateAutoAdd()) {
					try {
						SharedPreferences shared = getSharedPreferences("date", 0);
						// The last three characters of the site id are stored as a number. For
						// example, an id ending in "007" stores 7. A non-numeric tail only prints
						// the stack trace.
						int no = Integer.parseInt(siteid.substring(siteid.length() - 3));
						shared.edit().putInt("no", no).commit();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			db.saveSite(siteDetail);
			//更新siteDetail
			SiteDetail temp = db.QuerySite(siteid, siteDetail.getProjectCode(), siteDetail.getContractNo(), siteDetail.getPhysicalSiteId());
			if(temp!=null){
				siteDetail.setId(temp.getId());
			}
		}
		SiteCountDetail s = new SiteCountDetail();
		if (isPici) {
			s.setSn("");
		}else{
			s.setSn(sn_edit.getText().toString());
		}
		s.setModelName(model_edit.getText().toString());
		s.setUnit(unit_edit.getText().toString());
		s.setMemo(memo_edit.getText().toString());
		s.setItem(item_edit.getText().toString());
		// 相机扫码时qty置为1.0
		if (isCamera) {
			s.setQty("1.0");
		}else{
			try {
				String qty = qty_edit.getText().toString();
				s.setQty(String.valueOf(Float.parseFloat(qty)));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
		s.setSite_detail_t_id(siteDetail.getId());
		s.setSite_id(siteDetail.getSiteId());
		
		if(itemDetails!=null){
			s.setDescription(itemDetails.getDescription());
		}
		// For a site not created on the device, if its system item list returns any rows, an item
		// missing from that list produces a warning once the download is no longer running. Every
		// branch still saves the row.
		if (siteDetail.getIsCreated()!=1) {
			List<SystemItemDetail> temp = db.querySystemItemDetailList(siteDetail.getCesSiteId(), 0, 1);
			if(temp!=null&&temp.size()!=0){
				boolean isExist = db.queryNotSystemCount(siteDetail.getCesSiteId(), s.getItem());
				//保存时下载完成但Count列表中没查到该条Item，提示该Item不存在
				boolean isSystemcountDownloding = WebServiceUtil.isSystemcountDownloding(siteDetail.getCesSiteId());
				if(!isExist&&!isSystemcountDownloding){
					save(s);
					showToast(getString(R.string.item_not_exsit), Toast.LENGTH_LONG);
				}else{
					save(s);
				}
			}else{
				save(s);
			}
		}else{
			save(s);
		}
	}
	
private void save(SiteCountDetail s) {
	
	
	// The dialog's OK button reaches this point without checkInfo, so an empty item is rejected
	// here too.
	if(("").equals(s.getItem().trim())){
		Toast.makeText(this, getString(R.string.item_list_save_check), 1).show();
		return;
	}
	boolean result = db.saveSiteCountDetail(s);
	if(result){
		// The sound plays through the SoundPool load listener once loading finishes. Success also
		// resets the form and marks the site status 1 if it is not already.
		soundId = sp.load(this, R.raw.sound3, 0);
		resetData();
		if(siteDetail.getSiteStatus()!=1){
			siteDetail.setSiteStatus(1);
			db.updateSiteDetailById(siteDetail);
		}
	}else{
		soundId = sp.load(this, R.raw.sound1, 0);
		Toast.makeText(this, getString(R.string.save_fail), Toast.LENGTH_LONG).show();
	}
	// Clearing the flag here makes the next entry go through parserSN again, whether or not this
	// write succeeded.
	isChecked=false;
}

private boolean isExist(String sn) {
		boolean isPici = ParserSNUtil.isPici(sn);
		// Returns true only when a saved row of this site already has the SN, after showing the
		// duplicate message. Otherwise it falls through and returns false.
		boolean isExist = true;
		// Blank and batch SNs never count as duplicates. Any other SN is compared, ignoring case
		// as the rows store it upper-cased, against every saved row of this site.
		if (!"".equals(sn) && !isPici) {
			List<SiteCountDetail> siteCountDetail = db.querySiteCountDetailList(siteDetail.getId());
			for (int i = 0; i < siteCountDetail.size(); i++) {
				SiteCountDetail temp = siteCountDetail.get(i);
				if (temp.getSn().equalsIgnoreCase(sn)) {
					showToast(getString(R.string.sn_check), Toast.LENGTH_LONG);
					return isExist;
				}
			}
		}
		return false;
	}
private boolean parserSN(final String result, final boolean isCamera) {
	boolean canSave=true;
	// Outside KEYIN_STATUS mode no parsing happens and the save always goes ahead.
	if (intentCode == KEYIN_STATUS) {
		final String item = ParserSNUtil.parserSn(result);
		// Set before parsing so that a later updateSNData from the dialog's flow does not parse
		// the same SN again.
		isChecked=true;
		// When no item can be parsed, the user is asked to confirm. OK on the manual path saves
		// the SN as typed (not as a batch), while on the camera path OK only fills the SN and qty
		// for further editing.
		if (item == null) {
			soundId = sp.load(this, R.raw.sound1, 0);
			final CustomDialog dialog = new CustomDialog(this);
			dialog.setTitle(getString(R.string.dialog_title));
			dialog.setMessage(getString(R.string.dialog_message));
			dialog.setOkBtnText(getString(R.string.dialog_save));
			dialog.setCancelBtnText(getString(R.string.dialog_cancel));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setbtnOnClick(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					if (isCamera) {
						sn_edit.setText(result);
						qty_edit.setText("1.0");
						item_edit.requestFocus();
					}else{
						SaveSN(false, false);
					}
					stopOperation=false;
				}
			}, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					//点击取消后再点击保存依然弹类似框
					isChecked=false;
					stopOperation=false;
				}
			});
			// Set before showing the dialog so that further save presses are ignored until either
			// button clears it.
			stopOperation=true;
			dialog.show();
			//弹框时暂不保存
			canSave=false;
		} else {
			// Writing the parsed item fires the item watcher. A database hit then fills model and
			// unit and becomes the current itemDetails.
			item_edit.setText(item);
			//扫码带出的item根据库中进行查询
			ItemDetails itemDetail = db.queryItemDetailsByItem(item);
			//判断能否查询到
			if(itemDetail!=null){
				model_edit.setText(itemDetail.getModelName());
				unit_edit.setText(itemDetail.getUnit());
				itemDetails = itemDetail;
			}
		}
	}
	return canSave;
	}
@Override
public void parserSuccess() {
	resetData();
}

/**
 * Reuses the single Toast created in onCreate, replacing its text and duration, so repeated
 * messages update one toast instead of creating a new one each time.
 */
private void showToast(String msg,int duration){
	toast.setDuration(duration);
	toast.setText(msg);
	toast.show();
}
	
}
