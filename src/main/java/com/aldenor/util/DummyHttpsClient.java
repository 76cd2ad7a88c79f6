package com.aldenor.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/******************************************************************************
 * @description: Calls a service over HTTPS, taking its certificate and host
 *               name without checking them.
 ******************************************************************************/
public class DummyHttpsClient {

	public String callServiceApi(String postParameters, String url) throws Exception {
		TrustManager[] trustAll = { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] certs, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] certs, String authType) {
			}
		} };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustAll, null);
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
		con.setSSLSocketFactory(sslContext.getSocketFactory());
		con.setHostnameVerifier((host, session) -> true);
		MyLogger.log("calling service :" + url);
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		OutputStream os = con.getOutputStream();
		os.write(postParameters.getBytes());
		os.flush();
		os.close();

		if (con.getResponseCode() != 200) {
			MyLogger.log("https error occured:" + con.getResponseCode() + " " + con.getResponseMessage());
			return "error:" + con.getResponseCode();
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String outString = "";
		String resString = "";
		while ((resString = in.readLine()) != null) {
			outString += resString;
		}
		return outString;
	}
}
