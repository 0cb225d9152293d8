import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ibase.utility.UserInfoBean;
import ibase.webitm.utility.InvoiceReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InvoiceReaderTest {
    private static final String HEADER = "extract_descr,extract_phy_attrib_1,extract_phy_attrib_2,extract_phy_attrib_3,extract_phy_attrib_4,packing,quantity\n";
    private static final String LINES = HEADER + "Soap bar,NEWCO,SOAP,BAR,100G,BOX,5\nGlue,OTHER,GLUE,TUBE,20G,TUBE,1\n";

    @TempDir
    static Path dir;
    private final UserInfoBean userInfo = new UserInfoBean();

    @BeforeAll
    static void setUp() throws Exception {
        ServicesStub.start();
        TestDb.update("DELETE FROM DOC_TYPE_PROC");
        TestDb.update("MERGE INTO ITEM (ITEM_CODE, DESCR, ITEM_TYPE, PHY_ATTRIB_1, PHY_ATTRIB_2, PHY_ATTRIB_3, PHY_ATTRIB_4) KEY (ITEM_CODE) "
                + "VALUES ('R1', 'Soap 100G', 'BOX', 'NEWCO', 'SOAP', 'BAR', '100G')");
        procParams("INV", "", "", "DE-AI-IL", "read all");
        procParams("TPL", "", "", "DE-AI", "");
        procParams("TPL", "SUPP", "S001", "DE-AI-IL", "supplier layout");
        procParams("ADW", "", "", "DE-AI-ADW-IL", "");
        procParams("ADR", "", "", "DE-AI-ADR", "");
        TestDb.update("INSERT INTO PROC_API_KEY VALUES ('DE-AI-IL', 'KEY-1', 'SCOPE-1')");
    }

    private static void procParams(String docType, String entType, String entCode, String procMtd, String procInstr) throws Exception {
        TestDb.update("INSERT INTO DOC_TYPE_PROC VALUES (?, ?, ?, 'CSV', ?, ?)", docType, entType, entCode, procMtd, procInstr);
    }

    private static File file(String name, String text) throws Exception {
        return Files.writeString(dir.resolve(name), text).toFile();
    }

    private JSONObject read(String docType, String text) throws Exception {
        userInfo.setLoginCode("READER");
        return new JSONObject(new InvoiceReader(file(docType + ".csv", text)).readInvoice(userInfo, "INVOICE", true, docType, "", "", "invoice"));
    }

    @Test
    void aiMethodMatchesLinesAddsDocumentFieldsAndLogsTheCall() throws Exception {
        JSONObject result = read("INV", LINES);
        assertEquals("R1", result.getJSONArray("lines").getJSONObject(0).getString("item_code"));
        assertEquals("", result.getJSONArray("lines").getJSONObject(1).getString("item_code"));
        assertEquals("INV CSV DE-AI-IL read all", result.getString("doc_type") + " " + result.getString("file_type") + " "
                + result.getString("proc_mtd") + " " + result.getString("proc_instr"));
        assertEquals("READER 1 SCOPE-1", TestDb.query("SELECT LOGIN_CODE || ' ' || STATUS || ' ' || API_SCOPE FROM API_CALL_LOG "
                + "WHERE API_NAME = ? ORDER BY CALL_DATE DESC", "DE-AI-IL"));

        // Without item codes, the looked-up lines come back without the document fields.
        JSONObject lines = new JSONObject(new InvoiceReader(file("INV.csv", LINES)).readInvoice(userInfo, "INVOICE", false, "INV", "", "", ""));
        assertEquals("R1", lines.getJSONArray("lines").getJSONObject(0).getString("item_code"));
        assertFalse(lines.has("doc_type"));
    }

    @Test
    void otherMethodGivesTheExtractorsResult() throws Exception {
        TestDb.update("INSERT INTO DOC_TYPE_PROC VALUES ('', '', '', 'TXT', 'DE-OCR', '')");
        JSONObject result = new JSONObject(new InvoiceReader(file("plain.txt", "Total 42")).readInvoice(userInfo, "INVOICE"));
        assertEquals("Total 42", result.getString("EXTRACT_LAYOUT_DATA"));
        assertEquals("DE-OCR", result.getString("proc_mtd"));
    }

    @Test
    void supplierTemplateRereadsWithTheSuppliersParameters() throws Exception {
        JSONObject result = read("TPL", "#template SUPP,S001,Supplier One\n" + LINES);
        assertEquals("SUPP S001 Supplier One", result.getString("ent_type") + " " + result.getString("ent_code") + " " + result.getString("ent_name"));
        assertEquals("DE-AI-IL supplier layout", result.getString("proc_mtd") + " " + result.getString("proc_instr"));
        assertEquals("Soap bar", result.getJSONArray("lines").getJSONObject(0).getString("extract_descr"));
    }

    @Test
    void aiEnginesFillTheItemCodeList() throws Exception {
        JSONObject wit = read("ADW", LINES);
        assertEquals("Glue", wit.getJSONObject("itemCodeList").getString("2"));
        assertEquals("R1", wit.getJSONArray("lines").getJSONObject(0).getString("item_code"));

        JSONObject rasa = read("ADR", LINES);
        assertEquals("Soap bar", rasa.getJSONObject("itemCodeList").getString("1"));
        assertFalse(rasa.getJSONArray("lines").getJSONObject(0).has("item_code"));
    }

    @Test
    void missingOrEmptyFileGivesNothing() throws Exception {
        assertEquals("", new InvoiceReader(dir.resolve("absent.csv").toFile()).readInvoice(userInfo, "INVOICE"));
        assertEquals("", new InvoiceReader(file("INV.csv", "")).readInvoice(userInfo, "INVOICE", true, "INV", "", "", ""));
    }
}
