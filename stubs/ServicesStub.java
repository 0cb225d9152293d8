/*
 * Stand-in for the maker's data extractor and its Wit and Rasa AI engine services, servers that
 * can't be had here. It serves all three on loopback, at the port and paths of ibase.properties,
 * and computes its answers from what it is sent: it does no OCR and no AI.
 * - Data extractor: the uploaded file's text is the layout data. When the request's jsonData says
 *   IS_OCR_EXIST "false" and the first line is "#template ENT_TYPE,ENT_CODE,ENT_NAME", that
 *   supplier's template is reported too; the line is never part of the layout data.
 * - Engines: an item-code list with one entry for each posted line, keyed by its number (from 1)
 *   and valued with its extract_descr; the Wit engine wraps it in {"status":1,"result":{"itemCodeList":...}}.
 */
import ibase.utility.CommonConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServicesStub {
    private static HttpServer server;

    /** Starts the services once for this JVM; later calls do nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        Map<String, Map<String, String>> services = CommonConstants.EXTRACTION_PYTHON_SERVICES;
        int port = Integer.parseInt(services.get("DATA_EXTRACTOR").get("PORT").substring(1));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + services.get("DATA_EXTRACTOR").get("ENDPOINT"), exchange -> reply(exchange, extract(exchange)));
        server.createContext("/" + services.get("WIT_AI_ENGINE").get("ENDPOINT"), exchange -> reply(exchange,
                new JSONObject().put("status", 1).put("result", new JSONObject().put("itemCodeList", itemCodeList(exchange)))));
        server.createContext("/" + services.get("RASA_AI_ENGINE").get("ENDPOINT"), exchange -> reply(exchange, itemCodeList(exchange)));
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static JSONObject extract(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int start = body.indexOf("\r\n\r\n", body.indexOf(boundary)) + 4;
        String text = body.substring(start, body.indexOf("\r\n" + boundary, start));
        if (text.isBlank()) {
            return new JSONObject().put("status", 0).put("error", "The file holds no data");
        }
        String query = exchange.getRequestURI().getRawQuery();
        JSONObject params = query == null || !query.startsWith("jsonData=") ? new JSONObject()
                : new JSONObject(URLDecoder.decode(query.substring(9), StandardCharsets.UTF_8));
        JSONObject result = new JSONObject();
        if (text.startsWith("#template ")) {
            String[] template = text.substring(10, text.indexOf('\n')).trim().split(",");
            text = text.substring(text.indexOf('\n') + 1);
            if ("false".equals(params.optString("IS_OCR_EXIST"))) {
                result.put("EXTRACT_TEMPLATE_DATA", new JSONObject().put("isTemplateExtracted", "true")
                        .put("ent_type", template[0]).put("ent_code", template[1]).put("ent_name", template[2]));
            }
        }
        return new JSONObject().put("status", 1).put("result", result.put("EXTRACT_LAYOUT_DATA", text));
    }

    private static JSONObject itemCodeList(HttpExchange exchange) throws IOException {
        JSONObject data = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONArray lines = data.optJSONArray("lines", new JSONArray());
        JSONObject itemCodeList = new JSONObject();
        for (int i = 0; i < lines.length(); i++) {
            itemCodeList.put(String.valueOf(i + 1), lines.getJSONObject(i).optString("extract_descr"));
        }
        return itemCodeList;
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
