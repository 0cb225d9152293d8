/*
 * Example: creates two items, sets the processing parameters of CSV invoices, and reads
 * example/invoice.csv through the data extractor (the stand-in of stubs/, started here).
 */
import ibase.ai.entityid.ItemLookUp;
import ibase.system.config.ConnDriver;
import ibase.utility.UserInfoBean;
import ibase.webitm.utility.InvoiceReader;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.JSONObject;

public class InvoiceExample {
    public static void main(String[] args) throws Exception {
        ServicesStub.start();
        UserInfoBean userInfo = new UserInfoBean();
        userInfo.setLoginCode("DEMO");
        userInfo.setRemoteHostName("example-terminal");

        JSONObject items = new JSONObject()
                .put("1", new JSONObject().put("item_code", "ACM001").put("descr", "PARACETAMOL 500MG TAB").put("packing", "STRIP")
                        .put("phy_attrib_1", "ACME").put("phy_attrib_2", "PARACETAMOL").put("phy_attrib_3", "TABLET").put("phy_attrib_4", "500MG").toString())
                .put("2", new JSONObject().put("item_code", "ACM002").put("descr", "COUGH SYRUP 100ML").put("packing", "BOTTLE")
                        .put("phy_attrib_1", "ACME").put("phy_attrib_2", "COUGH SYRUP").put("phy_attrib_3", "SYRUP").put("phy_attrib_4", "100ML").toString());
        new ItemLookUp().updateItemCode(userInfo, items);

        try (Connection conn = new ConnDriver().getConnectDB(userInfo.getTransDB());
                PreparedStatement pstmt = conn.prepareStatement("INSERT INTO DOC_TYPE_PROC (FILE_TYPE, PROC_MTD) VALUES (?, ?)")) {
            pstmt.setString(1, "CSV");
            pstmt.setString(2, "DE-AI-IL");
            pstmt.executeUpdate();
            conn.commit();
        }

        String result = new InvoiceReader(new File(args.length > 0 ? args[0] : "example/invoice.csv")).readInvoice(userInfo, "INVOICE");
        System.out.println("Invoice read:");
        System.out.println(result.isEmpty() ? "(nothing read)" : new JSONObject(result).toString(2));
        ServicesStub.stop();
    }
}
