/*
 * Turns scanned or keyed serial-number strings into count records for one site and stores them
 * through the database helper. updateSNData is the entry point. Structured codes (starting with
 * "[)>" or holding a group-separator character) are split into serial and item. Other strings go
 * through parserSN to find an item, and isExist rejects serials already counted for the site.
 * SaveSN writes the site row on its first call, builds the record and passes it to save, which
 * plays a sound, prepends the record to the shared history list and notifies the callback. The
 * itemDetail, stopOperation and isAdd fields carry state between these calls.
 */
package com.huawei.it.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.huawei.ces.R;
import com.huawei.it.custom.CustomDialog;
import com.huawei.it.dbutils.SQLiteDBManipulator;
import com.huawei.it.model.AppConfig;
import com.huawei.it.model.ItemDetails;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SiteDetail;
import com.huawei.it.model.SystemItemDetail;
import com.huawei.it.sitecount.KeyInActivity;

import java.util.HashMap;
import java.util.List;

public class ScanOperation {

	private Activity	mContext;
	private SiteDetail	siteDetail;
	/**
	 * True while the site has not yet been written; it starts from getIsCreated() == 1 and is
	 * cleared by the first SaveSN.
	 */
	private boolean		isAdd;
	/**
	 * Id of the most recently loaded sample; the load listener plays this id, not the sampleId it
	 * is passed.
	 */
	private int			soundId		= 0;
	
	/**
	 * Item data copied into the next record; set by setItemDetail, replaced by parserSN on a match
	 * and by SaveSN when an item code is given.
	 */
	ItemDetails itemDetail;

	/**
	 * True while the unknown-serial dialog is open; updateSNData ignores plain scans until a
	 * dialog button resets it.
	 */
	boolean stopOperation = false;

	private Toast						toast;
	private SQLiteDBManipulator			db;
	private ICallBack					callback;
	private SoundPool	sp;

	public ScanOperation(Activity context, SiteDetail site, ICallBack callback) {
		mContext = context;
		siteDetail = site;
		this.callback = callback;
		toast = Toast.makeText(context, "", Toast.LENGTH_LONG);
		isAdd = site.getIsCreated() == 1 ? true : false;
		db=new SQLiteDBManipulator(mContext);
		sp = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
		// Each completed load plays the sample at once, so calling sp.load is how a sound is
		// triggered in this class.
		sp.setOnLoadCompleteListener(new OnLoadCompleteListener() {
			
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				soundPool.play(soundId, 1, 1, 100, 0, 1);
			}
		});
	}
	
	public void setItemDetail(ItemDetails itemDetail){
		this.itemDetail = itemDetail;
	}


	public void updateSNData(String result,boolean isCamera,String qty) {
		
		// Structured codes carry serial and item together; if the parsed item is blank, the
		// plain-string path below runs on the whole raw string.
		if(result.startsWith("[)>")||result.contains(String.valueOf((char)0X1d))){
			HashMap<String, String> map = ParserSNUtil.parserSn2(result);
			String sn = map.get("sn");
			String item = map.get("item");
			boolean isPici = ParserSNUtil.isPici(sn);
			if(isExist(sn, isPici))
				return;
			if(null==item||"".equals(item.trim())){
				
			}else{
				SaveSN(isPici,sn,qty,item);
				return;
			}
		}
		if (!stopOperation) {
			// An empty string from manual entry is saved as a batch record with no serial.
			if(!isCamera&&"".equals(result)){
				SaveSN(true,result,qty,null);
			}else{
				boolean isPici = ParserSNUtil.isPici(result);
				if(isExist(result, isPici))
					return;
				// parserSN returns false when it opens the dialog, so nothing is saved here in
				// that case.
				if(parserSN(result,qty)){
					if(isPici)Toast.makeText(mContext, mContext.getString(R.string.sn_pici), Toast.LENGTH_LONG).show();
					SaveSN(isPici,result,qty,null);
				};
			}
		}
	}
	
	private boolean isExist(String sn,boolean isPici){
		// Empty and batch serials are never checked, so they can be counted repeatedly; others are
		// compared case-insensitively with every record of the site, e.g. "ab12" matches a stored
		// "AB12".
		if (!"".equals(sn)&&!isPici) {
			List<SiteCountDetail> siteCountDetail = db.querySiteCountDetailList(siteDetail.getId());
			for (int i = 0; i < siteCountDetail.size(); i++) {
				SiteCountDetail temp = siteCountDetail.get(i);
				if (temp.getSn().equalsIgnoreCase(sn)) {
					showToast(mContext.getString(R.string.sn_check), Toast.LENGTH_LONG);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * 匹配字符串
	 */
	private boolean parserSN(final String result,final String qty) {
		boolean isOk = false;
		String item = ParserSNUtil.parserSn(result);
		if(item != null){
			itemDetail = new ItemDetails();
			itemDetail.setItem(item);
			// A local item record, when found, replaces the bare item built from the parsed code.
			ItemDetails items = db.queryItemDetailsByItem(item);
			if(items != null)
				itemDetail = items;
			isOk = true;
		}else{
			// Loading sound1 plays it through the listener as an error cue.
			soundId = sp.load(mContext, R.raw.sound1, 0);
			final CustomDialog dialog = new CustomDialog(mContext);
			dialog.setTitle(mContext.getString(R.string.dialog_title));
			dialog.setMessage(mContext.getString(R.string.dialog_message));
			dialog.setOkBtnText(mContext.getString(R.string.item_add_entry));
			dialog.setCancelBtnText(mContext.getString(R.string.dialog_cancel));
			dialog.setCanceledOnTouchOutside(false);
			dialog.setbtnOnClick(new OnClickListener() {

						@Override
						public void onClick(View v) {
							stopOperation = false;
							dialog.dismiss();
							// Inside KeyInActivity the serial is saved at once as a non-batch
							// record with no item code; elsewhere KeyInActivity is opened with the
							// serial and the site.
							if (mContext instanceof KeyInActivity) {
								SaveSN(false,result,qty,null);
							} else {
								Intent i = new Intent(mContext,
										KeyInActivity.class);
								i.putExtra("sn", result);
								i.putExtra("SiteDetail", siteDetail);
								mContext.startActivity(i);
							}
						}
					}, new OnClickListener() {

						@Override
						public void onClick(View v) {
							stopOperation = false;
							dialog.dismiss();
						}
					});
			// Set before show so scans arriving while the dialog is up are dropped.
			stopOperation = true;
			dialog.show();
		}
		return isOk;
	}

	
	private void SaveSN(boolean isPici,String sn,String qty,String item) {
		// 第一保存数据,已经存在则不再存储
		// 判断是否dd,第一次
		if (isAdd) {

			String siteid = siteDetail.getSiteId();
			
			if (siteDetail.isCreateAutoAdd()) {
				Log.e("SaveSN", "....." + siteid);
				if (siteDetail.isCreateAutoAdd()) {
					try {
						SharedPreferences shared = mContext
								.getSharedPreferences("date", Context.MODE_PRIVATE);

						// The last three characters of the site id are stored as a number, e.g.
						// "S0042" gives 42; a short or non-numeric id throws and is only logged.
						int no = Integer.parseInt(siteid.substring(siteid
								.length() - 3));

						shared.edit().putInt("no", no).commit();
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}



			// The site row is written on the first save only. It is then re-read by the keys it was
			// saved under so the counts below get its database id.
			db.saveSite(siteDetail);
			SiteDetail temp = db.QuerySite(siteid, siteDetail.getProjectCode(), siteDetail.getContractNo(), siteDetail.getPhysicalSiteId());
			if (temp != null) {
				siteDetail.setId(temp.getId());
			}
			// Later calls skip the site write and reuse the id set above.
			isAdd = false;
		}
		SiteCountDetail s = new SiteCountDetail();
		if(isPici){
			// Batch records keep an empty serial.
			s.setSn("");
		}
		else{
			s.setSn(sn);
		}
		try {
			// Quantity is normalised through float, e.g. "3" becomes "3.0"; text that is not a
			// number stores "0".
			s.setQty(String.valueOf(Float.parseFloat(qty)));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			s.setQty("0");
		}

		s.setSite_detail_t_id(siteDetail.getId());
		s.setSite_id(siteDetail.getSiteId());
		if(item != null){
			s.setItem(item);
			itemDetail = db.queryItemDetailsByItem(item);
		}
		// Item data, when present, overrides the item code set above with the stored record's
		// values.
		if(null!=itemDetail){
			s.setDescription(itemDetail.getDescription());
			s.setModelName(itemDetail.getModelName());
			s.setUnit(itemDetail.getUnit());
			s.setItem(itemDetail.getItem());
		}
		// For sites not created here the record is saved whatever the outcome; the branch only
		// decides whether to warn that the item is not in the site's list, which happens when the
		// list check and the download check both return false.
		if (siteDetail.getIsCreated() != 1) {

			List<SystemItemDetail> temp = db.querySystemItemDetailList(
					siteDetail.getCesSiteId(), 0, 1);

			if (temp == null || temp.size() == 0) {
				save(s);
			} else {
				boolean isExist = db.queryNotSystemCount(siteDetail.getCesSiteId(),s.getItem());
				boolean isSystemcountDownloding = WebServiceUtil.isSystemcountDownloding(siteDetail.getCesSiteId());
				if(!isExist && !isSystemcountDownloding){
					// 在例表里不存在的数据，弹出提示信息
					save(s);
					showToast(mContext.getString(R.string.item_not_exsit), Toast.LENGTH_LONG);
				}else{
					save(s);
				}
			}

		} else {
			save(s);
		}
	}

	/**
	 * 保存
	 */
	private void save(SiteCountDetail s) {
		// A record with a blank item code is refused with a message.
		if("".equals(s.getItem().trim())){
			Toast.makeText(mContext,mContext.getString(R.string.item_list_save_check),
					Toast.LENGTH_LONG).show();
		}else{
			boolean result = db.saveSiteCountDetail(s);
			if (result) {
				soundId = sp.load(mContext, R.raw.sound3, 0);
				// The newest record goes to the front of the shared history list.
				AppConfig.historys.add(0, s);
				
				// 已经扫描到的数据修改状态 1為扫描成功 
				if (siteDetail.getIsCreated() != 1) {
					db.updateSystemItemDetailFlag(siteDetail.getCesSiteId(),
							s.getItem());
				}

				// 如果第一次存储保存站点，站点没有状态，设置成功
				if (siteDetail.getSiteStatus() != 1) {
					siteDetail.setSiteStatus(1);
					db.updateSiteDetailById(siteDetail);
				}

				if (callback != null) {
					// The callback fires only after a successful database write.
					callback.parserSuccess();
				}
			} else {
				soundId = sp.load(mContext, R.raw.sound1, 0);
				Toast.makeText(mContext, mContext.getString(R.string.save_fail),
						Toast.LENGTH_LONG).show();
			}

		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param msg
	 *            显示的信息
	 * @param duration
	 *            时长
	 */
	private void showToast(String msg, int duration) {
		// Reuses the single Toast built in the constructor, so a new message replaces its text
		// instead of creating another Toast.
		toast.setDuration(duration);
		toast.setText(msg);
		toast.show();
	}

	/**
	 * Implemented by the caller to react after a record is saved.
	 */
	public interface ICallBack {
		public void parserSuccess();
	}
}
