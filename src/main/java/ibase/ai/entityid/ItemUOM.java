package ibase.ai.entityid;

import ibase.utility.BaseLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ItemUOM {
	/**
	 * Converts quantity from unitFrom to the item's own unit with the factor in UOM_CONV, rounded
	 * to a whole number. Returns 0 when no factor is set for the item and unit.
	 */
	public int getStandardQuantity(int quantity, String itemCode, String unitFrom, Connection conn) throws SQLException {
		int standardQty = 0;
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		try {
			pstmt = conn.prepareStatement("SELECT FACT FROM UOM_CONV WHERE ITEM_CODE=? AND UNIT_FROM=?");
			pstmt.setString(1, itemCode);
			pstmt.setString(2, unitFrom);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				standardQty = (int) Math.round(quantity * rs.getDouble("FACT"));
			}
			BaseLogger.log("3", null, null, "ItemUOM getStandardQuantity [" + quantity + " " + unitFrom + "] of [" + itemCode + "] = [" + standardQty + "]");
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (pstmt != null) {
				pstmt.close();
				pstmt = null;
			}
		}
		return standardQty;
	}
}
