/*
 * Sends service requests to a URL built from a shared static base URL plus a path, and returns the
 * response body as a string. callSerivce sends a plain HttpURLConnection POST through post, or
 * uses DummyHttpsClient when the base URL contains "https". setBaseUrl must be called first.
 */
package com.aldenor.bo;

import com.aldenor.util.DummyHttpsClient;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/******************************************************************************
 *@description : This class is a utility to call all service request and get
 *               JSON response.
 ******************************************************************************/
public class ServiceApiCaller {
	private static String baseUrl;

	public static String getBaseUrl() {
		return baseUrl;
	}

	public static void setBaseUrl(String baseUrlValue) {
		MyLogger.log("base url is:"+baseUrlValue);
		baseUrl = baseUrlValue;
	}

	public static String callSerivce(String serviceurl, String postParameters) throws Exception {
		// The URL is plain concatenation: a base ending in "/api/" plus "verifypasscode" gives
		// ".../api/verifypasscode", so the separator must come from one side or the other. The
		// https test is a substring check anywhere in the base URL.
		String preparedurl = baseUrl + serviceurl;
		MyLogger.log("url is :"+ preparedurl);
		if (!baseUrl.contains("https")) {
		URL url = new URL(preparedurl);
		MyLogger.log("calling service :"+ url.toString());
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		return post(con, postParameters);
		}else{
			
			
			    DummyHttpsClient client = new DummyHttpsClient();
			return client.callServiceApi(postParameters, preparedurl);
			
		}
	}

	/**
	 * Posts the parameters on the connection: "error:"+code when the code isn't 200, else the body.
	 */
	public static String post(HttpURLConnection con, String postParameters) throws Exception {
		con.setRequestMethod("POST");
		// setDoOutput must be set before getOutputStream can send a body. getBytes uses the
		// platform default charset.
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(postParameters.getBytes());

		os.flush();
		os.close();
		
		
		// getResponseCode completes the request and reads the status.
		if(con.getResponseCode() != HttpURLConnection.HTTP_OK){
			MyLogger.log("http error occured:"+con.getResponseCode() +" "+con.getResponseMessage());
			return "error:" + con.getResponseCode();
		}
		

		InputStreamReader isr = new InputStreamReader(con.getInputStream());
		BufferedReader in = new BufferedReader(isr);
		String outString = "";
		String resString = "";
		// readLine drops line terminators, so a multi-line body comes back joined without
		// newlines.
		while ((resString = in.readLine()) != null) {
			outString += resString;
		}
		in.close();
		return outString;
	}


	public static void main(String[] args) throws Exception {
		// Points the shared base URL at the production property value before calling the service
		// with a sample parameter.
		setBaseUrl(ReadResourceUtil.getPropertyValue("service.base.url.prod"));
		String postParameters = "appliationid=123";

		String resp = ServiceApiCaller.callSerivce("verifypasscode", postParameters);

		System.out.println("response:" + resp);

	}
}
