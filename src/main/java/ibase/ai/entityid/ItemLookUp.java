/*
 * Matches extracted order lines against the ITEM table and adds new items to it. itemCodeLookUp
 * walks each line of the extracted JSON and translates its raw attribute text through the product
 * identification alias dictionary with getValueForAlias. It then runs a ladder of COUNT and SELECT
 * queries, each step dropping or loosening attribute conditions, until an active item matches. The
 * item code, attributes, unit, standard quantity and per-type labels are written back into the
 * same line, with labels from setPhyAttributeLbl cached per item type for the call. updateItemCode
 * separately inserts items whose code is not yet in ITEM.
 */
package ibase.ai.entityid;

import ibase.bis.utility.BISDictionary;
import ibase.system.config.ConnDriver;
import ibase.utility.BaseLogger;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.ITMException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ItemLookUp {
	/**
	 * Fills in the lines of extractedObj in place and returns that same object. Only the last
	 * entry of procMethods affects the result, by deciding whether the standard quantity is
	 * converted. The connection is opened here and closed in finally, and any failure is logged
	 * and rethrown as ITMException.
	 */
	public JSONObject itemCodeLookUp(JSONObject extractedObj, String[] procMethods, UserInfoBean userInfo)
			throws ITMException {
		Connection conn = null;
		ConnDriver connDriver = new ConnDriver();
		PreparedStatement pstmtCnt =null;
		ResultSet rsCnt=null;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		boolean permutationPending = false;
		int permutationCnt = 0;
		
		StringBuffer condition = null;
		ArrayList<String> itemTypeList=new ArrayList<>();
		// Holds ITEM_TYPE labels by type code across all lines of one call, so each type is
		// queried at most once.
		HashMap<String, ArrayList<String>> itemTypeHM=new HashMap<String, ArrayList<String>>();
		String itemType="";
		ItemUOM itemUOM = new ItemUOM();
		int index=0;
		String cntSQL = "";
		try {
			BaseLogger.log("3", null, null,"ItemLookUp START [" + System.currentTimeMillis() + "]");
			BISDictionary bis = new BISDictionary();
			JSONObject prodIdentificationObj = bis.getProductIdentificationAlias(userInfo);
			BaseLogger.log("3", null, null,"ItemLookUp prodIdentificationObj[" + prodIdentificationObj + "]");
			conn = connDriver.getConnectDB(userInfo.getTransDB());

			JSONObject lineObj;
			JSONArray linesArray = extractedObj.optJSONArray("lines");
			for (int i = 0; i < linesArray.length(); i++) {

				lineObj = linesArray.optJSONObject(i);
				// Null or empty entries are skipped and left unchanged.
				if (lineObj != null && lineObj.length() > 0) {
					permutationPending = true;
					permutationCnt = 0;
					// This default type stays when no item matches, so labels are still attached
					// from it.
					itemType="ZFPK";
					// Output fields are cleared first, so a line with no match never keeps values
					// it arrived with.
					lineObj.put("item_code", "");
					lineObj.put("phy_attrib_1", "");
					lineObj.put("phy_attrib_2", "");
					lineObj.put("phy_attrib_3", "");
					lineObj.put("phy_attrib_4", "");
					lineObj.put("stan_qty", "");
					lineObj.put("unit", "");
					// The first attribute is also the brand for every alias lookup; with no alias
					// entry the raw extracted text is used as is.
					String phyAttr1=getValueForAlias(prodIdentificationObj, lineObj.optString("extract_phy_attrib_1"), lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr1)) {
						phyAttr1=lineObj.optString("extract_phy_attrib_1");
					}
					String phyAttr2=getValueForAlias(prodIdentificationObj, lineObj.optString("extract_phy_attrib_2"), lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr2)) {
						phyAttr2=lineObj.optString("extract_phy_attrib_2");
					}
					String phyAttr3=getValueForAlias(prodIdentificationObj, lineObj.optString("extract_phy_attrib_3"), lineObj.optString("extract_phy_attrib_1"));
					if("".equals(phyAttr3)) {
						phyAttr3=lineObj.optString("extract_phy_attrib_3");
					}
					String phyAttr4=checkNull(lineObj.optString("extract_phy_attrib_4"));//may be NA/0 when absent
					// A blank, "0" or "NA" fourth attribute is replaced by the resolved packing
					// text.
					if("".equals(phyAttr4) || "0".equalsIgnoreCase(phyAttr4) || "NA".equalsIgnoreCase(phyAttr4)) {
						phyAttr4=getValueForAlias(prodIdentificationObj, lineObj.optString("packing"), lineObj.optString("extract_phy_attrib_1"));
						if("".equals(phyAttr4)) {
							phyAttr4=lineObj.optString("packing");
						}
					} else {
						phyAttr4=getValueForAlias(prodIdentificationObj, lineObj.optString("extract_phy_attrib_4"), lineObj.optString("extract_phy_attrib_1"));
						if("".equals(phyAttr4)) {
							phyAttr4=lineObj.optString("extract_phy_attrib_4");
						}
					}
					// Steps from 6 down to 0 use these attributes besides PHY_ATTRIB_1: 6 uses
					// 2,3,4; 5 uses 2,3; 4 uses 2,4; 3 uses 2; 2 uses 4; 1 uses 3; 0 uses none.
					permutationCnt=6;
					boolean useLikeOptr = false;
					int count=0;
					// each permutation drops some attribute conditions; PHY_ATTRIB_1 is tried exactly first, then with LIKE
					while (permutationPending) {
						// The pass at 0 is the last one, so after an empty exact pass there the
						// loop ends without trying LIKE.
						if (permutationCnt == 0) {
							permutationPending = false;
						}
						
						condition=new StringBuffer();
						if(useLikeOptr) {
							condition.append("PHY_ATTRIB_1 LIKE ? ");
						} else {
							condition.append("PHY_ATTRIB_1=? ");
						}
						if(permutationCnt>=3) {
							condition.append("AND PHY_ATTRIB_2 LIKE ? ");
						}
						if(permutationCnt==5 || permutationCnt==6 || permutationCnt == 1) {
							condition.append("AND PHY_ATTRIB_3=? ");
						}
						if(permutationCnt==6 || permutationCnt==4 || permutationCnt == 2) {
							condition.append("AND PHY_ATTRIB_4=?");
						}
						condition.append("AND ACTIVE=? ");
						
						cntSQL = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE "+condition.toString();
						
						pstmtCnt = conn.prepareStatement(cntSQL);
						
						// Placeholders are bound under the same branches that built the condition,
						// so both must change together here and in the SELECT below.
						index=1;
						if(useLikeOptr) {
							pstmtCnt.setString(index, "%" + phyAttr1 + "%");
						} else {
							pstmtCnt.setString(index, phyAttr1);
						}
						if(permutationCnt>=3) {
							index++;
							pstmtCnt.setString(index, "%" + phyAttr2 + "%");
						}
						if(permutationCnt==5 || permutationCnt==6 || permutationCnt == 1) {
							index++;
							pstmtCnt.setString(index, phyAttr3);
						}
						if(permutationCnt==6 || permutationCnt==4 || permutationCnt == 2) {
							index++;
							pstmtCnt.setString(index, phyAttr4);
						}
						index++;
						pstmtCnt.setString(index, "Y");
						
						rsCnt = pstmtCnt.executeQuery();
						
						if (rsCnt.next()) {
							count = rsCnt.getInt("COUNT");
							BaseLogger.log("3", null, null,"ItemLookUp count [" + count + "] permutationCnt ["+permutationCnt+"]");
							// With several matches only items having PHY_ATTRIB_5 are read,
							// ordered by it; if none has it, no row comes back and the ladder
							// moves to the next step.
							if(count>1) {
								condition.append("AND PHY_ATTRIB_5 IS NOT NULL ");
							}
							if(count>=1) {
								
								String sql = "SELECT ITEM_CODE, DESCR, ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4, UNIT, PHY_ATTRIB_5 FROM ITEM WHERE "+condition.toString()+"ORDER BY PHY_ATTRIB_5";
								
								pstmt = conn.prepareStatement(sql);
								
								index=1;
								if(useLikeOptr) {
									pstmt.setString(index, "%" + phyAttr1 + "%");
								} else {
									pstmt.setString(index, phyAttr1);
								}
								if(permutationCnt>=3) {
									index++;
									pstmt.setString(index, "%" + phyAttr2 + "%");
								}
								if(permutationCnt==5 || permutationCnt==6 || permutationCnt == 1) {
									index++;
									pstmt.setString(index, phyAttr3);
								}
								if(permutationCnt==6 || permutationCnt==4 || permutationCnt == 2) {
									index++;
									pstmt.setString(index, phyAttr4);
								}
								index++;
								pstmt.setString(index, "Y");
								
								rs = pstmt.executeQuery();
								// Only the first row is used, and finding it ends the ladder for
								// this line.
								if (rs.next()) {
									permutationPending=false;
									lineObj.put("item_code", checkNull(rs.getString("ITEM_CODE")));
									lineObj.put("descr", checkNull(rs.getString("DESCR")));
									itemType=checkNull(rs.getString("ITEM_TYPE"));
									lineObj.put("phy_attrib_1", checkNull(rs.getString("PHY_ATTRIB_1")));
									lineObj.put("phy_attrib_2", checkNull(rs.getString("PHY_ATTRIB_2")));
									lineObj.put("phy_attrib_3", checkNull(rs.getString("PHY_ATTRIB_3")));
									lineObj.put("phy_attrib_4", checkNull(rs.getString("PHY_ATTRIB_4")));
									lineObj.put("unit", checkNull(rs.getString("UNIT")));
									int quantity=lineObj.optInt("quantity");
									int standardQty = 0;
									// Quantity is converted to the standard unit only when the
									// line has packing and the last processing method is "UC" in
									// any case.
									if(lineObj.has("packing") && "UC".equalsIgnoreCase(procMethods[procMethods.length-1])) {
										String unitFR = getValueForAlias(prodIdentificationObj, lineObj.optString("packing") , lineObj.optString("extract_phy_attrib_1"));
										if("".equals(unitFR)) {
											unitFR=lineObj.optString("packing");
										}
										standardQty = itemUOM.getStandardQuantity(quantity,lineObj.optString("item_code"), unitFR, conn);
									}
									// A zero here is later replaced by the line's own quantity.
									lineObj.put("stan_qty", standardQty);
								}
								if (pstmt != null) {
									pstmt.close();
									pstmt = null;
								}
								if (rs != null) {
									rs.close();
									rs = null;
								}
							}
						}
						
						if (pstmtCnt != null) {
							pstmtCnt.close();
							pstmtCnt = null;
						}
						if (rsCnt != null) {
							rsCnt.close();
							rsCnt = null;
						}
						// Each step runs exact, then LIKE only if exact counted nothing. For
						// example step 6 exact finds 0, so LIKE runs at 6; it finds 0 too, so step
						// 5 runs exact next.
						if(count==0 && !useLikeOptr) {
							useLikeOptr = true;
						} else {
							useLikeOptr=false;
							permutationCnt--;
						}
					}
					
					// A blank type from ITEM gets no label lookup and so no labels.
					if(!"".equalsIgnoreCase(checkNull(itemType)) && !itemTypeHM.containsKey(itemType)){
						itemTypeList=setPhyAttributeLbl(itemType,conn);
						itemTypeHM.put(itemType, itemTypeList);
					}
					if(itemTypeHM.containsKey(itemType)){
						itemTypeList=itemTypeHM.get(itemType);
						 int lblCnt=0;
						for(String label : itemTypeList){
							// Labels are numbered from 1, so the keys run phy_attr_lbl_1 to
							// phy_attr_lbl_4 for one ITEM_TYPE row.
							lineObj.put("phy_attr_lbl_"+(lblCnt+1), label);
							lblCnt++;
						}
						
					}
					// For example quantity 12 with no conversion leaves stan_qty 0, which becomes
					// "12" here.
					if("".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty"))) || "0".equalsIgnoreCase(checkNull(lineObj.optString("stan_qty")))) {
						lineObj.put("stan_qty", checkNull(lineObj.optString("quantity")));
					}
					// Falls back to the extracted description when no item supplied one.
					if("".equalsIgnoreCase(checkNull(lineObj.optString("descr")))) {
						lineObj.put("descr", checkNull(lineObj.optString("extract_descr")));
					}
				}
			}
			BaseLogger.log("3", null, null,"ItemLookUp END [" + System.currentTimeMillis() + "]");
			
		} catch (Exception e) {
			BaseLogger.log("0", userInfo, null,"Exception :ItemLookUp ::itemCodeLookUp:::catch==>" + e);
			throw new ITMException(e);
		}finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
				if (pstmtCnt != null) {
					pstmtCnt.close();
					pstmtCnt = null;
				}
				if (rsCnt != null) {
					rsCnt.close();
					rsCnt = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", userInfo, null,"Exception :ItemLookUp ::itemCodeLookUp:::finally==>" + e);
			}
		}
		
		
		return extractedObj;
	}

	/**
	 * Returns the four attribute labels of each ITEM_TYPE row for the type, in column order.
	 * Errors are only logged, so the caller may get an empty or partial list, and that list is
	 * what gets cached.
	 */
	public ArrayList<String> setPhyAttributeLbl(String itemType,Connection conn) {
		ArrayList<String> itemTypeList=new ArrayList<>();
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		
		try {
			String sql="SELECT PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4 FROM ITEM_TYPE WHERE ITEM_TYPE=?";
			pstmt=conn.prepareStatement(sql);
			pstmt.setString(1, itemType);
			rs=pstmt.executeQuery();
			while(rs.next()){
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_1")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_2")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_3")));
				itemTypeList.add(checkNull(rs.getString("PHY_ATTRIB_4")));
			}
		} catch (Exception e) {
			BaseLogger.log("0", null, null,"Exception :ItemLookUp ::setPhyAttributes:::==>" + e);
		} finally {
			try {
				if (pstmt != null) {
					pstmt.close();
					pstmt = null;
				}
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				BaseLogger.log("0", null, null,"Exception :ItemLookUp ::setPhyAttributes:::finally==>" + e);
			}
		}
		return itemTypeList;
	}

	/**
	 * Treats null, "null" and "undefined" in any case as empty. The comparison happens before
	 * trimming, so " null " comes back as "null".
	 */
	public String checkNull(String input) {
		if (input == null || "null".equalsIgnoreCase(input) || "undefined".equalsIgnoreCase(input)) {
			input = "";
		}
		return input.trim();
	}
	
	/**
	 * Inserts each described item whose code is absent from ITEM and commits after every
	 * successful insert. Each value in jsonObj is read as a string and parsed as a JSON object.
	 */
	public int updateItemCode(UserInfoBean userInfo,JSONObject jsonObj) throws ITMException
	{
		PreparedStatement pst = null;
		ResultSet rset = null;
		String sql =null;
		Connection con = null;
		int insertCount = 0;
		int count = 0;
		String chgUser ="";
		String chgTerm = "";
		String itemUsage = "C";
		String itemSer = "EN";
		ConnDriver connDriver = new ConnDriver();
		chgUser=userInfo.getLoginCode();
		chgTerm=userInfo.getRemoteHostName();
		try{
			// The terminal name is cut to 15 characters, for example a 20-character name keeps its
			// first 15. When it is empty the remote host is used, cut the same way.
			if (chgTerm != null && chgTerm.length() > 15) chgTerm = chgTerm.substring(0,15);
				else if(chgTerm == null || chgTerm.length() == 0){
						chgTerm = userInfo.getRemoteHost();
						if (chgTerm != null && chgTerm.length() > 15) chgTerm = chgTerm.substring(0,15);
					}
			con =connDriver.getConnectDB(userInfo.getTransDB());
			Iterator<String> iterator = jsonObj.keys();
			String key = null;
			String value = "";
			while(iterator.hasNext())
			{
				key = iterator.next();
				value = jsonObj.getString(key);
				JSONObject object = new JSONObject(value);
				String itemCode = object.optString("item_code");
				String descr = object.optString("descr");
				// The packing text is what gets stored as ITEM_TYPE.
				String itemType = object.optString("packing");
				String phyAttr1 = object.optString("phy_attrib_1");
				String phyAttr2 = object.optString("phy_attrib_2");
				String phyAttr3 = object.optString("phy_attrib_3");
				String phyAttr4 = object.optString("phy_attrib_4");
				
				
				
				sql = "SELECT COUNT(*) AS COUNT FROM ITEM WHERE ITEM_CODE=?";
				pst = con.prepareStatement(sql);
				pst.setString(1,itemCode);
				rset = pst.executeQuery();
				if (rset.next()){
					count = rset.getInt("COUNT");
				}
				rset.close();
				rset=null;
				pst.close();
				pst=null;
				BaseLogger.log("3", userInfo, null," Inside updateOrInsertUOM....count["+count+"]");
				// Items whose code already exists are left unchanged.
				if (count <= 0) {
					//Insert Item code begin
					sql = "Insert into ITEM (ITEM_CODE,DESCR,ITEM_SER,CHG_DATE,CHG_USER,CHG_TERM,ITEM_USAGE,PHY_ATTRIB_1,PHY_ATTRIB_2,PHY_ATTRIB_3,PHY_ATTRIB_4,ITEM_TYPE)"
							+ "values (?,?,?,?,?,?,?,?,?,?,?,?)";
					BaseLogger.log("3", userInfo, null," Inside updateOrInsertUOM....insertSql["+sql+"]");
					pst = con.prepareStatement(sql);
					pst.setString(1,itemCode);
					pst.setString(2,descr);
					pst.setString(3,itemSer);
					pst.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
					pst.setString(5,chgUser);
					// Falls back to "SYSTEM" when neither terminal name nor host was available.
					pst.setString(6,(chgTerm != null && chgTerm.length() > 0) ? chgTerm : "SYSTEM");
					pst.setString(7,itemUsage);
					pst.setString(8,phyAttr1);
					pst.setString(9,phyAttr2);
					pst.setString(10,phyAttr3);
					pst.setString(11,phyAttr4);
					pst.setString(12,itemType);
					insertCount = pst.executeUpdate();
					if(insertCount > 0)
					{
						con.commit();
					}
					if (pst != null) {
						pst.close();
						pst = null;
					}
					
				}
			}
		}catch (Exception e) {
			BaseLogger.log("2", userInfo, null,"ItemLookUp updateItemCode Exception : ["+E12GenericUtility.getStackTrace(e)+"]");
			throw new ITMException(e);
		}finally {
			try {
				if (con != null) {
					con.close();
					con = null;
				}
				if (pst != null) {
					pst.close();
					pst = null;
				}
				if (rset != null) {
					rset.close();
					rset = null;
				}
				
			} catch (Exception e) {
				BaseLogger.log("2", userInfo, null,"ItemLookUp updateItemCode finally Exception : ["+E12GenericUtility.getStackTrace(e)+"]");
				throw new ITMException(e);
			}
		}//Finally Ends 
		// This is the row count of the last insert that ran, or 0 when every code already existed.
		return insertCount;
	}

	/**
	 * Prefers the key phrase_brand over the bare phrase; for phrase "X" and brand "B" it tries
	 * "X_B" and then "X". Returns "" when neither key exists.
	 */
	private String getValueForAlias(JSONObject prodIdentificationObj, String phrase, String brand) {
		String value="";
		if(prodIdentificationObj.has(phrase+"_"+brand)) {
			value=checkNull(prodIdentificationObj.optString(phrase+"_"+brand));
		} else if(prodIdentificationObj.has(phrase)) {
			value=checkNull(prodIdentificationObj.optString(phrase));
		}
		return value;
	}

}
