/*
 * Compares the items counted at a site with the stock list kept in the local database and reports
 * the outcome through a Handler. startMatching cancels any earlier task and starts a
 * MatchingAsyncTask. Its background step reads both lists, merges rows per item, then sorts them
 * into same, surplus and loss lists by a rule chosen from the stored user_purview preference. The
 * three lists are sent to the Handler as MATCHING_QUERY_DATA messages, followed by
 * MATCHING_QUERY_DATA_OVER. The loading-dialog methods stand apart and share only the
 * loadingDialog field.
 */
package com.huawei.it.dbutils;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.huawei.ces.R;
import com.huawei.it.custom.LoadingDialog;
import com.huawei.it.model.SiteCountDetail;
import com.huawei.it.model.SystemItemDetail;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * 盘点匹配比较器
 * 
 */
public class InvMatchingUnit {
	/**
	 * Values for arg1 of a MATCHING_QUERY_DATA message, telling which list the message's obj
	 * holds.
	 */
	public static final int MSG_LOSS_DATA = 0x0000;
	public static final int MSG_SAME_DATA = 0x0001;
	public static final int MSG_SURPLUS_DATA = 0x0002;
	public static final int MATCHING_OVER = 0x1010;
	public static final int MATCHING_QUERY_DATA_OVER = 0x1011;
	public static final int MATCHING_QUERY_DATA = 0x1012;
	private Context context;
	private Handler handler;
	private MatchingAsyncTask matchingAsyncTask;
	private LoadingDialog loadingDialog;
	/**
	 * Read once in the constructor; "HW", which is also the default when the preference is
	 * missing, selects matching by item and quantity, and any other value selects matching by item
	 * only.
	 */
	private String purview;

	public InvMatchingUnit(Context context, Handler handler) {
		super();
		this.context = context;
		this.handler = handler;
		purview = context.getSharedPreferences("mjet_preferences",
				Context.MODE_APPEND).getString("user_purview", "HW");
	}

	/**
	 * Only one task is kept in the field, so any earlier task is cancelled before it is replaced;
	 * the id is sent as a String to fit the task's parameter type and is parsed back in
	 * onMatching.
	 */
	public void startMatching(String cesId, int site_count_id) {
		if (matchingAsyncTask != null) {
			matchingAsyncTask.cancel(true);
		}
		matchingAsyncTask = new MatchingAsyncTask(context, cesId);
		matchingAsyncTask.execute(site_count_id + "");
	}

	/**
	 * Each call builds a new dialog and overwrites the field, so closeLoadingDialog and
	 * isLoadingDialogShow only see the most recent one.
	 */
	public void showLoadingDialog() {
		loadingDialog = new LoadingDialog(context);
		loadingDialog.setMessage(R.string.mjet_loading);
		loadingDialog.showLoadingDialog(null);
	}

	public boolean isLoadingDialogShow() {
		return loadingDialog != null ? loadingDialog.isShowing() : false;
	}

	public void closeLoadingDialog() {
		if (loadingDialog != null)
			loadingDialog.closeLoadingDialog();
	}

	/**
	 * 比较线程
	 */
	class MatchingAsyncTask extends AsyncTask<String, String, String> {
		private String cesId;
		private SQLiteDBManipulator sqliteDB;

		public MatchingAsyncTask(Context context, String cesId) {
			super();
			this.cesId = cesId;
			sqliteDB = new SQLiteDBManipulator(context);
		}

		/**
		 * Runs on a background thread; params[0] is the site_count_id string passed by
		 * startMatching.
		 */
		@Override
		protected String doInBackground(String... params) {
			onMatching(params[0]);
			return "OK";
		}

		/**
		 * 线程处理比较：库中数据+盘点数据
		 * 
		 * @param params
		 */
		private void onMatching(String params) {
			if (sqliteDB == null) {
				sqliteDB = new SQLiteDBManipulator(context);
			}
			// Parsing cannot fail for values from startMatching, since they start as an int.
			int site_count_id = Integer.parseInt(params);
			List<SiteCountDetail> siteCountDetailList = sqliteDB
					.querySiteCountDetailList(site_count_id);
			List<SystemItemDetail> systemItemDetailList = sqliteDB
					.querySystemItemDetailList(cesId, 0, 10000);
			// Both lists are merged per item before matching, so each count row and each stock row
			// stands for an item total.
			siteCountDetailList = groupByItemCount(siteCountDetailList);
			systemItemDetailList = groupByItem(systemItemDetailList);

			List<SystemItemDetail> sameList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> surplusList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> lossList = new ArrayList<SystemItemDetail>();
			
			HashMap<String, List<SystemItemDetail>> siteCountDetailHm;
			// Both matchers always put the keys same, surplus and loss into their map, so none of
			// the get calls below returns null.
			if (purview.equals("HW")) {		//按照物料+数量
				siteCountDetailHm = matchingByQty(siteCountDetailList, systemItemDetailList);
				sameList.addAll(siteCountDetailHm.get("same"));
				surplusList.addAll(siteCountDetailHm.get("surplus"));
				lossList.addAll(siteCountDetailHm.get("loss"));
			}
			else {		//其他按照Item
				siteCountDetailHm = matchingByItem(siteCountDetailList, systemItemDetailList);
				sameList.addAll(siteCountDetailHm.get("same"));
				surplusList.addAll(siteCountDetailHm.get("surplus"));
				lossList.addAll(siteCountDetailHm.get("loss"));
			}

			// 交由handler处理相同的，差异的，多余的
			if (handler != null) {
				// Each message has MATCHING_QUERY_DATA as what, the list kind as arg1 and the list
				// as obj; they are queued in the order loss, surplus, same, then the end marker,
				// and are handled on the Handler's own thread.
				handler.sendMessage(handler.obtainMessage(
						InvMatchingUnit.MATCHING_QUERY_DATA, MSG_LOSS_DATA, 0,
						lossList));
				handler.sendMessage(handler.obtainMessage(
						InvMatchingUnit.MATCHING_QUERY_DATA, MSG_SURPLUS_DATA,
						0, surplusList));
				handler.sendMessage(handler.obtainMessage(
						InvMatchingUnit.MATCHING_QUERY_DATA, MSG_SAME_DATA, 0,
						sameList));

				handler.sendEmptyMessage(InvMatchingUnit.MATCHING_QUERY_DATA_OVER);
			}
		}
		
		/**
		 * 按物料匹对
		 * 
		 * @param siteCountDetailList
		 * @param systemItemDetailList
		 * @return
		 */
		private HashMap<String, List<SystemItemDetail>> matchingByItem(
				List<SiteCountDetail> siteCountDetailList,
				List<SystemItemDetail> systemItemDetailList) {
			HashMap<String, List<SystemItemDetail>> matchingDetailHm = new HashMap<String, List<SystemItemDetail>>();
			List<SystemItemDetail> sameList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> surplusList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> lossList = new ArrayList<SystemItemDetail>();
			/**
			 * 以后台下载的数据为比对库，零件数量及序列可以在盘点数据中录入
			 **/
			HashMap<Integer, Integer> idHm = new HashMap<Integer, Integer>();
			// Item only: a stock row matches the first count row whose item is a suffix of its
			// own, so stock "AB123" matches count "123" but not the other way round, and
			// quantities play no part in the outcome.
			for (SystemItemDetail systemItemDetail : systemItemDetailList) {
				int flag = 0;
				systemItemDetail.setFlag(flag);
				for (SiteCountDetail siteCountDetail : siteCountDetailList) {
					if (!systemItemDetail.getItem().endsWith(siteCountDetail.getItem())) {
						continue;
					}
					flag = 1;
					
					// Only the key is used: it marks count rows that matched some stock row, so
					// the second loop does not report them as surplus; one count row may match
					// several stock rows.
					idHm.put(siteCountDetail.getId(), siteCountDetail.getId());
					
					systemItemDetail.setSerialNo(siteCountDetail.getSn());
					systemItemDetail.setFlag(flag);
					// Here difference holds the counted quantity, not a gap; a count qty that is
					// not a number throws NumberFormatException out of doInBackground.
					systemItemDetail.setDifference( Double.parseDouble(siteCountDetail.getQty()));

					sameList.add(systemItemDetail);
					break;
				}
				if (flag == 0) {
					lossList.add(systemItemDetail);
				}
			}

			// Count rows that matched nothing become new surplus rows with flag 4 and their
			// counted quantity as difference.
			for (SiteCountDetail siteCountDetail : siteCountDetailList) {
				if (!idHm.containsKey(siteCountDetail.getId())) {
					SystemItemDetail systemItemDetail = new SystemItemDetail();
					systemItemDetail.setSiteId(siteCountDetail.getSite_id());
					systemItemDetail.setQty(siteCountDetail.getQty());
					systemItemDetail.setItem(siteCountDetail.getItem());
					systemItemDetail.setSerialNo(siteCountDetail.getSn());
					systemItemDetail.setDifference(Double
							.parseDouble(siteCountDetail.getQty() + ""));
					systemItemDetail.setFlag(4);
					surplusList.add(systemItemDetail);
				}
			}
			matchingDetailHm.put("same", sameList);
			matchingDetailHm.put("surplus", surplusList);
			matchingDetailHm.put("loss", lossList);

			return matchingDetailHm;
		}

		
		/**
		 * 按物料+数量匹对
		 * 
		 * @param siteCountDetailList
		 * @param systemItemDetailList
		 * @return
		 */
		private HashMap<String, List<SystemItemDetail>> matchingByQty(
				List<SiteCountDetail> siteCountDetailList,
				List<SystemItemDetail> systemItemDetailList) {
			HashMap<String, List<SystemItemDetail>> matchingDetailHm = new HashMap<String, List<SystemItemDetail>>();
			List<SystemItemDetail> sameList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> surplusList = new ArrayList<SystemItemDetail>();
			List<SystemItemDetail> lossList = new ArrayList<SystemItemDetail>();
			/**
			 * 以后台下载的数据为比对库，零件数量及序列可以在盘点数据中录入
			 **/
			HashMap<Integer, Integer> idHm = new HashMap<Integer, Integer>();
			for (SystemItemDetail systemItemDetail : systemItemDetailList) {
				int flag = 0;
				systemItemDetail.setFlag(flag);
				// Starting value kept by stock rows that no count row matches: stock 5 with no
				// count gives difference -5 and flag 0, so the row lands in loss.
				systemItemDetail
						.setDifference(-Double.parseDouble(systemItemDetail
								.getQty()));
				for (SiteCountDetail siteCountDetail : siteCountDetailList) {
					if (!systemItemDetail.getItem().endsWith(
							siteCountDetail.getItem())) {
						continue;
					}
					idHm.put(siteCountDetail.getId(), siteCountDetail.getId());
					double countQty = Double.parseDouble(siteCountDetail
							.getQty());
					double invQty = Double.parseDouble(systemItemDetail
							.getQty());
					// Worked cases with stock 5: count 5 gives flag 1 and difference 0 (same);
					// count 7 gives flag 2 and difference 2 (surplus); count 3 gives flag 0 and
					// difference -2 (loss).
					if (countQty == invQty) {
						flag = 1;
					} else if (countQty > invQty) {
						flag = 2;
					} else {
						flag = 0;
					}
					systemItemDetail.setFlag(flag);
					systemItemDetail.setSerialNo(siteCountDetail.getSn());
					systemItemDetail.setDifference(countQty - invQty);
					break;
				}
				if (flag == 0) {
					lossList.add(systemItemDetail);
				} else if (flag == 1) {
					sameList.add(systemItemDetail);
					continue;
				} else if (flag == 2) {
					surplusList.add(systemItemDetail);
				}
			}

			// As in matchingByItem, unmatched count rows become surplus rows with flag 4 and
			// difference equal to the counted quantity.
			for (SiteCountDetail siteCountDetail : siteCountDetailList) {
				if (!idHm.containsKey(siteCountDetail.getId())) {
					SystemItemDetail systemItemDetail = new SystemItemDetail();
					systemItemDetail.setSiteId(siteCountDetail.getSite_id());
					systemItemDetail.setQty(siteCountDetail.getQty());
					systemItemDetail.setItem(siteCountDetail.getItem());
					systemItemDetail.setSerialNo(siteCountDetail.getSn());
					systemItemDetail.setDifference(Double
							.parseDouble(siteCountDetail.getQty() + ""));
					systemItemDetail.setFlag(4);
					surplusList.add(systemItemDetail);
				}
			}
			matchingDetailHm.put("same", sameList);
			matchingDetailHm.put("surplus", surplusList);
			matchingDetailHm.put("loss", lossList);

			return matchingDetailHm;
		}

		/**
		 * 按物料号将盘点数据分组,只累加盘点的总数量
		 * 
		 * @param list
		 * @return
		 */
		private List<SiteCountDetail> groupByItemCount(
				List<SiteCountDetail> list) {
			// Keeps the first row of each group and changes it in place, so the caller's row
			// objects are altered. Rows "123" qty 2 sn A, then "X123" qty 3 sn B, merge into "123"
			// with qty "5.0" and sn "B\r\nA". The reverse order does not merge, because "123" does
			// not end with "X123". A qty that is not a number throws NumberFormatException.
			List<SiteCountDetail> newList = new ArrayList<SiteCountDetail>();
			for (SiteCountDetail siteCountDetail : list) {
				boolean isExist = false;
				int index = 0;
				for (SiteCountDetail newSiteCountDetail : newList) {
					if (siteCountDetail.getItem().endsWith(
							newSiteCountDetail.getItem())) {
						isExist = true;
						newSiteCountDetail.setQty(Double
								.parseDouble(siteCountDetail.getQty())
								+ Double.parseDouble(newSiteCountDetail
										.getQty()) + "");

						// An empty kept serial is replaced; otherwise a non-empty new serial is
						// put in front, joined with CRLF, and an empty one is dropped.
						if (TextUtils.isEmpty(newSiteCountDetail.getSn())) {
							newSiteCountDetail.setSn(siteCountDetail.getSn());
						} else if (!TextUtils.isEmpty(siteCountDetail.getSn())) {
							newSiteCountDetail.setSn(siteCountDetail.getSn()
									+ "\r\n" + newSiteCountDetail.getSn());
						}
						newList.set(index, newSiteCountDetail);
						break;

					}
					index++;
				}
				if (!isExist)
					newList.add(siteCountDetail);
			}
			return newList;
		}

		/**
		 * 按物料号将库中的零件数据分组,累加物料数量
		 * 
		 * @param list
		 * @return
		 */
		private List<SystemItemDetail> groupByItem(List<SystemItemDetail> list) {
			// Unlike groupByItemCount, the first row of each group is copied into a new object, so
			// the input rows are left unchanged. The copy carries the first row's flag.
			// Differences are summed, and quantities are summed as floats.
			List<SystemItemDetail> newList = new ArrayList<SystemItemDetail>();
			for (SystemItemDetail systemItemDetail : list) {
				boolean isExist = false;
				int index = 0;
				for (SystemItemDetail newSystemItemDetail : newList) {
					if (systemItemDetail.getItem().endsWith(
							newSystemItemDetail.getItem())) {
						isExist = true;
						newSystemItemDetail
								.setDifference(systemItemDetail
										.getDifference()
										+ newSystemItemDetail.getDifference());

						// 数量无法解析时按0计算
						float itemQty = 0;
						// An unparsable quantity counts as 0, so "5" plus "abc" stores "5.0".
						try {
							itemQty = Float.parseFloat(systemItemDetail
									.getQty());
						} catch (Exception e) {
						}
						float newitemQty = 0;
						try {
							newitemQty = Float.parseFloat(newSystemItemDetail
									.getQty());
						} catch (Exception e) {
						}
						newSystemItemDetail
								.setQty(String.valueOf(itemQty + newitemQty));
						// Serials are appended oldest first with CRLF; a missing or blank serial
						// adds an empty entry after the separator.
						String itemSn = systemItemDetail.getSerialNo();
						if (null == itemSn || "".equals(itemSn.trim())) {
							itemSn = "";
						}
						String sn = newSystemItemDetail.getSerialNo() + "\r\n"
								+ itemSn;
						newSystemItemDetail.setSerialNo(sn);

						newList.set(index, newSystemItemDetail);
						break;

					}
					index++;
				}
				if (!isExist) {
					SystemItemDetail newitem = new SystemItemDetail();
					newitem.setCesSiteId(systemItemDetail.getCesSiteId());
					newitem.setContractNo(systemItemDetail.getContractNo());
					newitem.setDifference(systemItemDetail.getDifference());
					newitem.setDownloadTime(systemItemDetail.getDownloadTime());
					newitem.setFlag(systemItemDetail.getFlag());
					newitem.setItem(systemItemDetail.getItem());
					newitem.setProjectCode(systemItemDetail.getProjectCode());
					newitem.setProjectName(systemItemDetail.getProjectName());
					newitem.setQty(systemItemDetail.getQty());
					newitem.setSiteId(systemItemDetail.getSiteId());
					newitem.setSerialNo(systemItemDetail.getSerialNo());
					newList.add(newitem);
				}

			}
			return newList;
		}
	}
}
