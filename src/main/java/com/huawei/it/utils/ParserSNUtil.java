package com.huawei.it.utils;

import com.huawei.it.model.SiteDetail;

import java.util.HashMap;

/**
 * 解析 Item 码的工具类
 *
 */
public class ParserSNUtil
{

	/**
	 * The item code depends on the two-digit head and the exact total length. The result is null
	 * for null input, length 8 or less, an unknown head, or a length mismatch.
	 */
	public static String parserSn(String barcode)
	{
		String itemcode = null;
		if(barcode == null){
			return itemcode;
		}
		if(barcode.length() > 8){
			
		String code_head = barcode.substring(0, 2);

		if("00".equals(code_head)){
			
		}else if("02".equals(code_head)){
			if(barcode.length() == 16){
				// For example, a 16-character "02ABCD..." gives "0302ABCD", that is the prefix
				// plus characters 2 to 5.
				itemcode = "0302"+barcode.substring(2, 6);
			}
		}else if("03".equals(code_head)){
			if(barcode.length() == 16){
				itemcode = "0303"+barcode.substring(2, 6);
			}
		}else if("09".equals(code_head)){
			if(barcode.length() == 20){
				// This takes the eight characters at positions 2 to 9, so a 20-character
				// "09ABCDEFGH..." gives "ABCDEFGH".
				itemcode = barcode.substring(2, 10);
			}
		}else if("10".equals(code_head)){
			if(barcode.length() == 18){
				itemcode = barcode.substring(2, 10);
			}
		}else if("19".equals(code_head)){
			if(barcode.length() == 20){
				itemcode = barcode.substring(2, 10);
			}
		}else if("21".equals(code_head)){
			if(barcode.length() == 20){
				itemcode = barcode.substring(2, 10);
			}
		}else if("29".equals(code_head)){
			if(barcode.length() == 25){
				itemcode = barcode.substring(2, 10);
			}
		}else if("39".equals(code_head)){
			if(barcode.length() == 30){
				itemcode = barcode.substring(2, 10);
			}
		}	
		}
		return itemcode;

	}
	
	/**
	 * result must not be null. Only the head is checked, not the exact length that parserSn
	 * requires. Heads 09, 10, 19, 29 and 39 give true. A non-numeric head parses to nothing, stays
	 * 0 and gives false.
	 */
	public static  boolean isPici(String result){
		  boolean ispici = false;
		  if(result.length() >= 8){
			  int code_head = 0;
				try {
					code_head = Integer.parseInt(result.substring(0, 2));
				} catch (NumberFormatException e) {
					
				}
				switch (code_head)
				{
				case 2:
					ispici = false;
					break;
				case 3:
					ispici = false;
					break;
				case 21:
					ispici = false;
					break;
				case 9:
					ispici = true;
				    break;
				case 19:
					ispici = true;
					break;
				case 10:
					ispici = true;
					break;
				case 29:
					ispici = true;
					break;
				case 39:
					ispici = true;
					break;

				default: 
					//out of range rule, will get item or sn by click
					ispici = false;
					break;
				}
		  }
		return ispici;
	  }
	
	/**
	 * This uses the same head table and minimum length of 8 as isPici.
	 */
	public static  boolean isSubconPici(String result){
		  boolean ispici = false;
		  if(result.length() >= 8){
			  int code_head = 0;
				try {
					code_head = Integer.parseInt(result.substring(0, 2));
				} catch (NumberFormatException e) {
					
				}
				switch (code_head)
				{
				case 2:
					ispici = false;
					break;
				case 3:
					ispici = false;
					break;
				case 21:
					ispici = false;
					break;
				case 9:
					ispici = true;
				    break;
				case 19:
					ispici = true;
					break;
				case 10:
					ispici = true;
					break;
				case 29:
					ispici = true;
					break;
				case 39:
					ispici = true;
					break;

				default: 
					//out of range rule, will get item or sn by click
					ispici = false;
					break;
				}
		  }
		return ispici;
	  }
	
	/**
	 * GS and RS are the ASCII group and record separators. A field begins with GS plus its tag:
	 * "S" for serial, "P" for item, "1P" for the fallback item. It ends at whichever separator
	 * comes first, or at the end of the label. For example, GS "S123" RS yields sn "123". barcode
	 * must not be null.
	 */
	public static HashMap<String,String> parserSn2(String barcode){
		
		String sn = null;
		String item = null;
		char RS = 0x1E; 
		char GS = 0x1D;
		String sn_head = new StringBuilder(String.valueOf(GS)).append("S").toString();
		String item_head = new StringBuilder(String.valueOf(GS)).append("P").toString();
		String item_head2 = new StringBuilder(String.valueOf(GS)).append("1P").toString();
		
		
		int sn_start_index = barcode.indexOf(sn_head);
		// Only the first occurrence of each tag is read.
		if(sn_start_index != -1){
			String sn_temp = barcode.substring(sn_start_index+sn_head.length());
			int RS_index = sn_temp.indexOf(RS);
			int GS_index = sn_temp.indexOf(GS);
			if (RS_index != -1)
			{
				if (GS_index == -1)
				{
					sn = sn_temp.substring(0, RS_index);
				} else
				{
					if (RS_index < GS_index)
					{
						sn = sn_temp.substring(0, RS_index);
					} else
					{
						sn = sn_temp.substring(0, GS_index);
					}
				}
			} else
			{
				sn = GS_index == -1 ? sn_temp : sn_temp.substring(0, GS_index);
			}
		}
		
		int item_start_index = barcode.indexOf(item_head);
		if(item_start_index != -1){
			String item_temp = barcode.substring(item_start_index+item_head.length());
			int RS_index = item_temp.indexOf(RS);
			int GS_index = item_temp.indexOf(GS);
			if (RS_index != -1)
			{
				if (GS_index == -1)
				{
					item = item_temp.substring(0, RS_index);
				} else
				{
					if (RS_index < GS_index)
					{
						item = item_temp.substring(0, RS_index);
					} else
					{
						item = item_temp.substring(0, GS_index);
					}
				}
			} else
			{
				item = GS_index == -1 ? item_temp : item_temp.substring(0, GS_index);
			}
		}
		
		int item_start_index2 = barcode.indexOf(item_head2);
		// "1P" is consulted only when no "P" item was found. GS+"P" cannot match inside GS+"1P",
		// because the character after GS there is "1".
		if(item_start_index2 != -1){
			if(item == null){
				String item_temp = barcode.substring(item_start_index2+item_head2.length());
				int RS_index = item_temp.indexOf(RS);
				int GS_index = item_temp.indexOf(GS);
				if (RS_index != -1)
				{
					if (GS_index == -1)
					{
						item = item_temp.substring(0, RS_index);
					} else
					{
						if (RS_index < GS_index)
						{
							item = item_temp.substring(0, RS_index);
						} else
						{
							item = item_temp.substring(0, GS_index);
						}
					}
				} else
				{
					item = GS_index == -1 ? item_temp : item_temp.substring(0, GS_index);
				}
			}
		}
		// A missing serial becomes "", but a missing item stays null in the map.
		if(sn == null){
			sn = "";
		}
		if(item != null){
		 // The item is cut at the first "/", so "ABC/01" becomes "ABC".
		 int position = item.indexOf("/");
			if(position != -1){
				item = item.substring(0, position);
			}
		}
		HashMap<String,String> map = new HashMap<String,String>();
		map.put("sn", sn);
		map.put("item", item);

		return map;
	}
	
	// ====================解析站点信息二维码
	/**
	 * SI-NEB000161193||||PJ
	 * -TWNFCSWC140401743457745||||CN-98-601TW00124341914634001
	 * ||||PS-81113011A1D11||||DN-229046||||ID-181117L5OYDWG
	 * ||||ITNF-f1b50ae930cb44a7a3730498f18b856c||||BK-229046|T-0
	 * 
	 * @param barcode
	 * @return
	 */
	public static SiteDetail perserSiteInfo(String barcode)
	{
		
		// A field is found only when it is preceded by "||||". Its value ends at the next "||||",
		// and otherwise the field is "".
		String DN_CODE = "||||" + "DN" + "-";
		String PJ_CODE = "||||" + "PJ" + "-";
		String CN_CODE = "||||" + "CN" + "-";
		String SI_CODE = "||||" + "SI" + "-";
		String PS_CODE = "||||" + "PS" + "-";
		String ID_CODE = "||||" + "ID" + "-";
		String END_CODE = "||||";
		
		String dn = perserSiteInfo(barcode, DN_CODE, END_CODE);
		String projectCode = perserSiteInfo(barcode, PJ_CODE, END_CODE);
		String contractNo = perserSiteInfo(barcode, CN_CODE, END_CODE);
		String siteID = perserSiteInfo(barcode, SI_CODE, END_CODE);
		String pysicalSite = perserSiteInfo(barcode, PS_CODE, END_CODE);
		String id = perserSiteInfo(barcode, ID_CODE, END_CODE);


		SiteDetail s = new SiteDetail();
		s.setProjectCode(projectCode);
		s.setContractNo(contractNo);
		s.setSiteId(siteID);
		s.setPhysicalSiteCode(pysicalSite) ;
		s.setCesSiteId(id);
				
		System.out.println("dn=" + dn + "\n"
				+ "projectCode=" + projectCode + "\n"
				+ "contractNo=" + contractNo + "\n"
				+ "siteID=" + siteID + "\n"
				+ "pysicalSite=" + pysicalSite + "\n"
				+ "id=" + id + "\n");
		
		
		return s;
	}
	
	private static String perserSiteInfo(String barcode, String start, String end)
	{
		String result = "";
		// The first occurrence of start is used. For example, "||||PJ-ABC||||CN-..." with start
		// "||||PJ-" gives "ABC". A start with no closing end after it gives "".
		if (barcode.indexOf(start) != -1 && (barcode.indexOf(end, barcode.indexOf(start) + start.length())) != -1)
		{
			result = barcode.substring(barcode.indexOf(start) + start.length(), barcode.indexOf(end, barcode.indexOf(start) + start.length()));
		}
		return result;
	}
}
