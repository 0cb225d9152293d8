package ibase.ai.entityid;

import ibase.utility.BaseLogger;
import ibase.utility.CommonConstants;
import ibase.utility.UserInfoBean;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

/**
 * An AI engine service of EXTRACTION_PYTHON_SERVICES that gives the item codes of extracted data.
 */
public abstract class AIEngine {
	private final String serviceName;

	protected AIEngine(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * POSTs the extracted data (JSON text) to the engine's service and returns its answer.
	 */
	public String getItemCodeList(String data, UserInfoBean userInfo) throws Exception {
		Map<String, String> service = CommonConstants.EXTRACTION_PYTHON_SERVICES.get(serviceName);
		String url = String.format("%s://%s%s/%s", service.get("PROTOCOL"), service.get("HOST"), service.get("PORT"), service.get("ENDPOINT"));
		BaseLogger.log("3", userInfo, "AIEngine.getItemCodeList()", "url[" + url + "]");
		HttpRequest request = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString(data)).build();
		return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
