/*
 * Posts parameters to a URL over HTTPS and returns whatever ServiceApiCaller.post gives back.
 * Before posting it builds a TLS context whose trust manager performs no checks, sets it and a
 * host name verifier that accepts every name on this one connection, and logs the URL.
 */
package com.aldenor.util;

import com.aldenor.bo.ServiceApiCaller;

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
		// Null key managers mean no client certificate is offered, and a null random source leaves
		// the platform default in use.
		sslContext.init(null, trustAll, null);
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
		// Set on this connection rather than as the default, so other HTTPS connections keep their
		// own settings.
		con.setSSLSocketFactory(sslContext.getSocketFactory());
		con.setHostnameVerifier((host, session) -> true);
		MyLogger.log("calling service :" + url);
		return ServiceApiCaller.post(con, postParameters);
	}
}
