import static org.junit.jupiter.api.Assertions.assertEquals;

import ibase.ai.entityid.ItemLookUp;
import ibase.utility.UserInfoBean;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ItemLookUpTest {
    private final UserInfoBean userInfo = new UserInfoBean();

    @BeforeEach
    void clearTables() throws Exception {
        for (String table : new String[] { "ITEM", "ITEM_TYPE", "PROD_IDENT_ALIAS", "UOM_CONV" }) {
            TestDb.update("DELETE FROM " + table);
        }
        userInfo.setLoginCode("TESTER");
    }

    private static void item(String code, String type, String... attribs) throws Exception {
        TestDb.update("INSERT INTO ITEM (ITEM_CODE, DESCR, ITEM_TYPE, UNIT, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4, PHY_ATTRIB_5) "
                + "VALUES (?, ?, ?, 'NOS', ?, ?, ?, ?, ?)", code, "Item " + code, type, attribs[0], attribs[1], attribs[2], attribs[3],
                attribs.length > 4 ? attribs[4] : null);
    }

    private static JSONObject line(String... values) {
        return new JSONObject().put("extract_descr", "Line " + values[0]).put("extract_phy_attrib_1", values[0])
                .put("extract_phy_attrib_2", values[1]).put("extract_phy_attrib_3", values[2]).put("extract_phy_attrib_4", values[3])
                .put("packing", values[4]).put("quantity", "3");
    }

    private JSONObject lookUp(String procMtd, JSONObject line) throws Exception {
        JSONObject extracted = new JSONObject().put("lines", new JSONArray().put(line));
        return new ItemLookUp().itemCodeLookUp(extracted, procMtd.split("-"), userInfo).getJSONArray("lines").getJSONObject(0);
    }

    @Test
    void exactMatchGivesItemLabelsAndStandardQuantity() throws Exception {
        item("I1", "TABS", "ACME", "PARA", "TAB", "500MG");
        TestDb.update("INSERT INTO ITEM_TYPE VALUES ('TABS', 'Brand', 'Generic', 'Form', 'Strength')");
        TestDb.update("INSERT INTO UOM_CONV VALUES ('I1', 'STRIP', 10)");

        JSONObject found = lookUp("DE-AI-IL-UC", line("ACME", "PARA", "TAB", "500MG", "STRIP"));
        assertEquals("I1", found.getString("item_code"));
        assertEquals("Item I1", found.getString("descr"));
        assertEquals("NOS", found.getString("unit"));
        assertEquals("500MG", found.getString("phy_attrib_4"));
        assertEquals("Generic", found.getString("phy_attr_lbl_2"));
        assertEquals("Strength", found.getString("phy_attr_lbl_4"));
        assertEquals(30, found.getInt("stan_qty"));

        // Without UC last, the extracted quantity stands.
        assertEquals("3", lookUp("DE-AI-IL", line("ACME", "PARA", "TAB", "500MG", "STRIP")).getString("stan_qty"));
    }

    @Test
    void looserPermutationsLikeAndLowestAttribute5() throws Exception {
        item("I2", "SYR", "ACME", "COUGH SYRUP", "SYRUP", "100ML");
        item("I3", "TABS", "GENCO", "IBU", "TAB", "200MG", "2");
        item("I4", "TABS", "GENCO", "IBU", "TAB", "200MG", "1");
        item("I5", "TABS", "GENCO", "IBU", "TAB", "200MG");

        // Form differs: found on the permutation without PHY_ATTRIB_3, PHY_ATTRIB_2 by LIKE.
        assertEquals("I2", lookUp("DE-AI-IL", line("ACME", "COUGH", "GEL", "100ML", "BTL")).getString("item_code"));
        // Brand only partly given: found by LIKE on PHY_ATTRIB_1.
        assertEquals("I2", lookUp("DE-AI-IL", line("ACM", "COUGH", "SYRUP", "100ML", "BTL")).getString("item_code"));
        // Several candidates: the lowest PHY_ATTRIB_5 wins.
        assertEquals("I4", lookUp("DE-AI-IL", line("GENCO", "IBU", "TAB", "200MG", "STRIP")).getString("item_code"));
    }

    @Test
    void brandAliasWinsAndNoSizeFallsBackToPacking() throws Exception {
        TestDb.update("INSERT INTO PROD_IDENT_ALIAS (PHRASE, BRAND, ALIAS) VALUES ('PCM', 'ACME', 'PARACETAMOL')");
        TestDb.update("INSERT INTO PROD_IDENT_ALIAS (PHRASE, BRAND, ALIAS) VALUES ('PCM', '', 'PANADOL')");
        item("I6", "TABS", "ACME", "PANADOL", "TAB", "STRIP10");
        item("I7", "TABS", "ACME", "PARACETAMOL", "TAB", "STRIP10");
        item("I8", "TABS", "ACME", "PARACETAMOL", "TAB", "STRIP20", "1");

        JSONObject found = lookUp("DE-AI-IL", line("ACME", "PCM", "TAB", "NA", "STRIP10"));
        assertEquals("I7", found.getString("item_code"));
        assertEquals("STRIP10", found.getString("phy_attrib_4"));
    }

    @Test
    void unmatchedLineKeepsBlanksAndZfpkLabels() throws Exception {
        item("I1", "TABS", "ACME", "PARA", "TAB", "500MG");
        TestDb.update("INSERT INTO ITEM_TYPE VALUES ('ZFPK', 'Make', 'Name', 'Kind', 'Size')");

        JSONObject line = line("NOBODY", "NOTHING", "NONE", "1KG", "BAG").put("item_code", "OLD").put("phy_attrib_1", "OLD");
        JSONObject found = lookUp("DE-AI-IL-UC", line);
        assertEquals("", found.getString("item_code"));
        assertEquals("", found.getString("phy_attrib_1"));
        assertEquals("", found.getString("unit"));
        assertEquals("Line NOBODY", found.getString("descr"));
        assertEquals("3", found.getString("stan_qty"));
        assertEquals("Make", found.getString("phy_attr_lbl_1"));
    }

    @Test
    void updateItemCodeInsertsOnlyNewItems() throws Exception {
        item("I1", "TABS", "ACME", "PARA", "TAB", "500MG");
        userInfo.setRemoteHostName("a-terminal-name-longer-than-15");
        JSONObject items = new JSONObject()
                .put("a", new JSONObject().put("item_code", "I1").put("descr", "Changed").toString())
                .put("b", new JSONObject().put("item_code", "N1").put("descr", "New item").put("packing", "BOX")
                        .put("phy_attrib_1", "NEWCO").put("phy_attrib_2", "SOAP").put("phy_attrib_3", "BAR").put("phy_attrib_4", "100G").toString());
        new ItemLookUp().updateItemCode(userInfo, items);

        assertEquals("Item I1", TestDb.query("SELECT DESCR FROM ITEM WHERE ITEM_CODE = ?", "I1"));
        assertEquals("BOX TESTER a-terminal-name",
                TestDb.query("SELECT ITEM_TYPE || ' ' || CHG_USER || ' ' || CHG_TERM FROM ITEM WHERE ITEM_CODE = ?", "N1"));
        assertEquals("N1", lookUp("DE-AI-IL", line("NEWCO", "SOAP", "BAR", "100G", "BOX")).getString("item_code"));
    }
}
