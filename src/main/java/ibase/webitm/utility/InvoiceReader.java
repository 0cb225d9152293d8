/*
 * Sends a document file to an external data-extraction HTTP service and returns the extracted
 * fields as a JSON string, or an empty string on any failure. The constructor fixes the file, and
 * the shorter readInvoice overloads fill in defaults and all call the seven-argument version. That
 * version loads processing parameters for the document type, entity and file extension, posts the
 * file with those parameters, and then acts on the dash-separated segments of proc_mtd. Depending
 * on those segments it reruns extraction for a detected template, converts CSV layout data, asks
 * an item-code engine for codes and runs item lookup. getDataExtractorServiceURL supplies the base
 * URL for every service call.
 */
package ibase.webitm.utility;

import ibase.ai.entityid.AIEngine;
import ibase.ai.entityid.ItemLookUp;
import ibase.ai.entityid.RasaAIEngine;
import ibase.ai.entityid.WitAIEngine;
import ibase.hibernate.dao.DocTypeProcDAO;
import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.E12GenericUtility;
import ibase.utility.UserInfoBean;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Each instance holds one file, and every readInvoice call reloads configuration and makes fresh
 * service calls, so nothing carries over between calls.
 */
public class InvoiceReader {

    //For Data Extraction
    File invoiceFile = null;
    String templatePath = "";        

    public InvoiceReader(File invoiceFile) {
        this.invoiceFile = invoiceFile;
        String fileSeperator = File.separator;
        // Built with the platform separator under BIHOME, for example
        // BIHOME/server/default/deploy/ibase.ear/ibase.war/webitm/InvoiceTemplate on Unix.
        templatePath = CommonConstants.getBIHOME() + fileSeperator + "server" + fileSeperator + "default" + fileSeperator + "deploy" + fileSeperator
                + "ibase.ear" + fileSeperator + "ibase.war" + fileSeperator + "webitm" + fileSeperator + "InvoiceTemplate";
    }

    /**
     * Defaults itemCodeRequired to true, so the result also carries item codes whenever proc_mtd
     * names an engine.
     */
    public String readInvoice(UserInfoBean userInfo, String extractTempl) throws ITMException {
        return readInvoice(userInfo, extractTempl, true);
    }

    public String readInvoice(UserInfoBean userInfo, String extractTempl, boolean itemCodeRequired) throws ITMException {        
        // The blank docType, entType, entCode and objName go unchanged into the parameter lookup
        // and the request JSON.
        return readInvoice(userInfo, extractTempl, itemCodeRequired, "", "", "", "");
    }

    /**
     * The result is the extracted JSON as text. When itemCodeRequired is true it also carries
     * itemCodeList and the doc_type, ent_* and proc_* fields. It is empty when the file is
     * missing, when the service status is not 1, or when anything throws.
     */
    public String readInvoice(UserInfoBean userInfo, String extractTempl, boolean itemCodeRequired, String docType, String entType,String entCode, String objName) throws ITMException {
        BaseLogger.log("3", null, null, "InvoiceReader readInvoice() extractTempl[" + extractTempl + "],itemCodeRequired[" + itemCodeRequired +"]" );            
        String extData = "";
        String procApiKey = "";
        String procApiScope = "";
        String procApiName = "";
        JSONObject docTypeProcObj = new JSONObject();
        ArrayList<String> apiKeyParams = new ArrayList<>();
        try {
            // A missing file returns the same empty string that callers get on failure, and no
            // service call is made.
            if (!invoiceFile.exists()) {
                BaseLogger.log("3", null, null, "InvoiceReader readInvoice() file not exist" );  
                return "";
            }
            String fileName = invoiceFile.getName();
            // Takes the text after the last dot, so "inv.2024.pdf" gives "pdf", which becomes
            // "PDF" below. A name with no dot gives the whole name, because lastIndexOf returns
            // -1.
            String fileType = fileName.substring(fileName.lastIndexOf(".") +1); 
            APIUtility apiUtility=new APIUtility();
            DocTypeProcDAO docTypeProcDAO=new DocTypeProcDAO();
            // Processing settings are keyed by document type, entity type, entity code and the
            // upper-cased extension. proc_mtd from this lookup drives both the API key lookup and
            // every later branch.
            docTypeProcObj = docTypeProcDAO.getDocTypeProcParams(userInfo,docType,entType,entCode,fileType.toUpperCase());
            apiKeyParams = apiUtility.getAPIKey(userInfo, docTypeProcObj.optString("proc_mtd"));
            docTypeProcObj.put("extract_templ", extractTempl);
            docTypeProcObj.put("objName", objName);
            docTypeProcObj.put("userId", userInfo.getLoginCode());
            // Element 0 of the key list is sent to the service. Element 1, when present, is only
            // recorded as the scope in the API call log.
            if (!apiKeyParams.isEmpty()) {
                docTypeProcObj.put("proc_api_key", apiKeyParams.get(0));
            }
            docTypeProcObj.put("IS_OCR_EXIST", "false");

            if (apiKeyParams.size() > 1) {
                procApiScope = apiKeyParams.get(1);            
            }
            procApiName = docTypeProcObj.optString("proc_mtd");
            // For example, "X-AI-IL" gives ["X","AI","IL"]. Index 1 selects the layout path, index
            // 2 selects item lookup or an engine, and index 3 selects lookup after the engine.
            String[] procMethods = procApiName.split("-");
            docTypeProcObj.put("file_type", fileType.toUpperCase());
            String dataExtractorService = getDataExtractorServiceURL();
            String apiUrl = dataExtractorService;
            String reqParamsStr = docTypeProcObj.toString();            
            reqParamsStr = URLEncoder.encode(reqParamsStr, "UTF-8");
            // The parameters are attached as a URL-encoded jsonData query value only when
            // extractTempl has at least two characters; otherwise only the bare file is posted.
            if(extractTempl.length() > 1){
            dataExtractorService = dataExtractorService + "?jsonData=" + reqParamsStr;
            }
            
            // The query string carries the API key, so only the base URL is logged
            BaseLogger.log("3", null, null, "InvoiceReader readInvoice() final dataExtractorService::" + apiUrl);
            String result = "";
            JSONObject jsonObject = null;
            BaseLogger.log("3", null, null, "171 makeMultipartRequest START ["+System.currentTimeMillis()+"]");
            // Posts invoiceFile as multipart. The response bytes are decoded with the platform
            // default charset and must parse as a JSON object, or the catch block returns an empty
            // string.
            byte[] response = E12GenericUtility.makeMultipartRequest(dataExtractorService, invoiceFile);
            BaseLogger.log("3", null, null, "173 makeMultipartRequest END ["+System.currentTimeMillis()+"]");            
             result = new String(response);
             jsonObject = new JSONObject(result);
             BaseLogger.log("3", null, "InvoiceReader.readInvoice()", "jsonObject[" + jsonObject + "]" );
             
            // getInt throws when status is missing, which ends in the catch block. The raw
            // response is logged before the check, so failed extractions are recorded too.
            int status = jsonObject.getInt("status");
            apiUtility.writeApiCallLog(userInfo, result, status+"", "", "", reqParamsStr, procApiName, apiUrl, procApiScope, "A", "", "");
            if (status == 1) {
                JSONObject extractedData = jsonObject.optJSONObject("result");
                // The layout path: the service returns CSV in EXTRACT_LAYOUT_DATA, which is turned
                // into JSON below instead of using result directly.
                if(procMethods.length > 1 && "AI".equalsIgnoreCase(procMethods[1])){
                String csvData = extractedData.optString("EXTRACT_LAYOUT_DATA");
                //extract template data
                if(extractedData.has("EXTRACT_TEMPLATE_DATA")){                
                String templateData = extractedData.optString("EXTRACT_TEMPLATE_DATA");
                // EXTRACT_TEMPLATE_DATA may be "false", empty or a JSON string. Only a JSON string
                // whose isTemplateExtracted is "true" triggers the second call.
                if(!"false".equalsIgnoreCase(templateData) && !"".equalsIgnoreCase(templateData)){
                    JSONObject templateObj = new JSONObject(templateData);
                    String isTempExtracted = templateObj.optString("isTemplateExtracted");
                    if("true".equalsIgnoreCase(isTempExtracted)){
                        String  exEntCode = templateObj.optString("ent_code");
                        String  exEntType = templateObj.optString("ent_type");
                        String  exEntName = templateObj.optString("ent_name");
                        // Reloads the settings for the entity the service detected and writes that
                        // entity and its proc_mtd and proc_instr into docTypeProcObj. These values
                        // then reach the request and the output fields. procMethods keeps the
                        // segments of the first proc_mtd.
                        JSONObject exdocTypeProcObj = docTypeProcDAO.getDocTypeProcParams(userInfo,docType,exEntType,exEntCode,fileType.toUpperCase());                                            
                        docTypeProcObj.put("ent_type", exEntType);
                        docTypeProcObj.put("ent_code", exEntCode);
                        docTypeProcObj.put("ent_name", exEntName);
                        docTypeProcObj.put("proc_mtd", exdocTypeProcObj.optString("proc_mtd"));
                        docTypeProcObj.put("proc_instr",exdocTypeProcObj.optString("proc_instr"));
                        // Marks the second request so the service can tell that OCR was already
                        // done on this file.
                        docTypeProcObj.put("IS_OCR_EXIST", "true");
                        String queryParamStr = docTypeProcObj.toString();
                        queryParamStr = URLEncoder.encode(queryParamStr, "UTF-8");
                        String dataExtractorServiceURL = getDataExtractorServiceURL() + "?jsonData=" + queryParamStr;  
                        BaseLogger.log("3", null, null, "215 makeMultipartRequest START ["+System.currentTimeMillis()+"]");
                         // Second extraction with the updated parameters. Its EXTRACT_LAYOUT_DATA
                         // replaces the first call's CSV.
                         byte[] byteResp = E12GenericUtility.makeMultipartRequest(dataExtractorServiceURL, invoiceFile);
                         BaseLogger.log("3", null, null, "217 makeMultipartRequest END ["+System.currentTimeMillis()+"]");
                         String pyResponse = new String(byteResp);
                         BaseLogger.log("3", null, null,"InvoiceReader.readInvoice() pyResponse ["+pyResponse+"]");                     
                         JSONObject exJSONObject= new JSONObject(pyResponse);
                         extractedData = exJSONObject.optJSONObject("result");
                         csvData = extractedData.optString("EXTRACT_LAYOUT_DATA");
                    }
                }
                }
                //convert to jsonobj from csv
                E12GenericUtility genericUtility = new E12GenericUtility();
                // From here extractedData is the JSON built from the CSV, whichever call produced
                // it.
                extractedData = genericUtility.convertCSVToJSON(csvData,userInfo);
                // An "IL" third segment on the layout path runs item lookup directly on the
                // converted data.
                if(procMethods.length > 2 && E12GenericUtility.checkNull(procMethods[2]).equalsIgnoreCase("IL")){
                ItemLookUp itemLookup = new ItemLookUp();
                extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
                }
                }else{//Normal OCR Process
                // Other methods use the service's result object as is. getJSONObject throws when
                // it is absent, which gives an empty return.
                extractedData = jsonObject.getJSONObject("result"); 
                }
                BaseLogger.log("3", null, null,"InvoiceReader.readInvoice() extractedData["+extractedData+"]");            
                String dataJsonStr = extractedData.toString();
                // Callers that need no item codes get the raw extraction, without itemCodeList or
                // the metadata fields added below.
                if (!itemCodeRequired) {   
                    BaseLogger.log("3", null, null,"InvoiceReader.readInvoice() hanse itemcode not required returning dataJsonStr:: " + dataJsonStr + "]");
                    return dataJsonStr;
                }
                String AIEngineStr = CommonConstants.AI_ENGINE;
                BaseLogger.log("3", null, null,"postdata dataJsonStr["+dataJsonStr+"]AIEngineStr[" + AIEngineStr + "]");
                AIEngine aiEngine = null;
                // "ADW" asks WitAIEngine for codes. Its reply nests them as result.itemCodeList,
                // and that inner object is what gets stored.
                if (procMethods.length > 2 && "ADW".equalsIgnoreCase(procMethods[2])) {
                    aiEngine = new WitAIEngine();
                    result = aiEngine.getItemCodeList(dataJsonStr, userInfo);
                    BaseLogger.log("3", null, null, "readInvoice GET_ITEM_CODE_LIST WitAIEngine result[" + result + "]");
                    JSONObject jsonItemCodes = new JSONObject(result); 
                    jsonItemCodes = jsonItemCodes.getJSONObject("result");
                    jsonItemCodes = jsonItemCodes.getJSONObject("itemCodeList");                   
                    BaseLogger.log("3", null, null, "result jsonItemCodes["+jsonItemCodes+"]");
                    extractedData.put("itemCodeList", jsonItemCodes);
                    if(procMethods.length > 3 &&"IL".equalsIgnoreCase(procMethods[3])){//ItemCodeLookup
                        ItemLookUp itemLookup = new ItemLookUp();
                        extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
                    }
                } else if (procMethods.length > 2 && "ADR".equalsIgnoreCase(procMethods[2])) {
                    // "ADR" uses RasaAIEngine, whose entire reply is stored as itemCodeList with
                    // no unwrapping.
                    aiEngine = new RasaAIEngine();
                    result = aiEngine.getItemCodeList(dataJsonStr, userInfo);
                    JSONObject jsonItemCodes = new JSONObject(result);
                     BaseLogger.log("3", null, null," rasa result jsonItemCodes["+jsonItemCodes+"]");
                    extractedData.put("itemCodeList", jsonItemCodes);
                    // As with ADW, a fourth segment "IL" runs item lookup after the engine's codes
                    // are added.
                    if(procMethods.length > 3 && "IL".equalsIgnoreCase(procMethods[3])){
                        ItemLookUp itemLookup = new ItemLookUp();
                        extractedData = itemLookup.itemCodeLookUp(extractedData, procMethods, userInfo);
                    }
                }

                // Copies the processing context into the output so callers can see which entity
                // and method were applied, including any entity taken from a detected template.
                if (docTypeProcObj != null) {
                    extractedData.put("doc_type", E12GenericUtility.checkNull(docTypeProcObj.optString("doc_type")));
                    extractedData.put("ent_type", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_type")));
                    extractedData.put("ent_code", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_code")));
                    extractedData.put("ent_name", E12GenericUtility.checkNull(docTypeProcObj.optString("ent_name")));
                    extractedData.put("file_type", E12GenericUtility.checkNull(docTypeProcObj.optString("file_type")));
                    extractedData.put("proc_mtd", E12GenericUtility.checkNull(docTypeProcObj.optString("proc_mtd")));
                    extractedData.put("proc_instr", E12GenericUtility.checkNull(docTypeProcObj.optString("proc_instr")));

                }
                extData = String.valueOf(extractedData);
            } else {//END status==1        
                // A non-1 status leaves extData empty. Only the service's error value is logged.
                BaseLogger.log("3", null, "InvoiceReader.readInvoice()", "Error occurred while extracting data ["+jsonObject.get("error")+"]");                                
            }         

        } catch (Exception ex) {
            // Any failure, including parse errors and missing keys, collapses to an empty string,
            // so callers cannot tell failure from a missing file.
            extData = "";
            BaseLogger.log("0", null, "InvoiceReader.readInvoice()", "Exception in readInvoice : " +ex);                       
        }
        BaseLogger.log("3", null, "InvoiceReader.readInvoice()", "Extracted data : ["+extData+"]" );                       
        return extData;
    }

   /**
    * Builds the extractor URL from the DATA_EXTRACTOR entry of the configured services map. When
    * the map is null it returns null.
    */
   private String getDataExtractorServiceURL(){        
        String dataExtractorServiceURL = null;
        Map<String,Map<String,String>> pythonServicesMap = CommonConstants.EXTRACTION_PYTHON_SERVICES;
        BaseLogger.log("3", null, null, "InvoiceReader readInvoice() getDataExtractorServiceURL pythonServicesMap::"+pythonServicesMap);
        if(pythonServicesMap != null){
            Map<String,String> proteusSenseServiceDetails = pythonServicesMap.get("DATA_EXTRACTOR");        
            String protocol = proteusSenseServiceDetails.get("PROTOCOL");
            String host = proteusSenseServiceDetails.get("HOST");
            String port = E12GenericUtility.checkNull(proteusSenseServiceDetails.get("PORT"));
            String path = proteusSenseServiceDetails.get("ENDPOINT");           
            dataExtractorServiceURL = String.format("%s://%s%s/%s", protocol,host,port,path);
            
        }
        return dataExtractorServiceURL;
    }

}
