// Stand-in for the certificate service, which can't be had here: a small working replacement.
// It verifies the applications of stubs/applications.json, lists the supported tokens, issues
// certificates from CAs of its own (one a rootname, made at start) for the keys and requests sent,
// and confirms them, on http://localhost:8080/ and https://localhost:8443/ (a self-signed
// certificate made at start). Any path prefix serves; the last segment names the call.
// Run: java -cp target/security.jar stubs/CertService.java [applications.json]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.json.JSONArray;
import org.json.JSONObject;

public class CertService {
	record Ca(KeyPair keys, X509Certificate cert) {
	}

	static JSONObject data;
	static final Map<String, JSONObject> applications = new HashMap<>();
	static final Map<String, Integer> confirmed = new HashMap<>();
	static final Map<String, X509Certificate> pending = new HashMap<>();
	static final Map<String, Ca> cas = new HashMap<>();
	static long serial = System.currentTimeMillis();

	public static void main(String[] args) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		data = new JSONObject(Files.readString(Path.of(args.length > 0 ? args[0] : "stubs/applications.json")));
		for (Object record : data.getJSONArray("applications")) {
			JSONObject application = (JSONObject) record;
			String id = String.valueOf(application.getInt("id"));
			applications.put(id, application);
			cas.computeIfAbsent(application.getString("rootname"), root -> selfSigned("CN=" + root, true));
			if (application.optBoolean("issuedEarlier")) {
				pending.put(id, issue(application, newKeyPair().getPublic(), null));
			}
		}
		InetAddress localhost = InetAddress.getLoopbackAddress();
		HttpServer http = HttpServer.create(new InetSocketAddress(localhost, 8080), 0);
		http.createContext("/", CertService::handle);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(localhost, 8443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
		https.createContext("/", CertService::handle);
		http.start();
		https.start();
		System.out.println("certificate service on http://localhost:8080/ and https://localhost:8443/");
	}

	static synchronized void handle(HttpExchange exchange) {
		String path = exchange.getRequestURI().getPath();
		String call = path.substring(path.lastIndexOf('/') + 1);
		try (exchange) {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				if (nameValue.length == 2) {
					form.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
				}
			}
			JSONObject answer;
			switch (call) {
			case "verifypasscode" -> answer = verify(form);
			case "usbtokenlist" -> answer = tokenList();
			case "downloadcert" -> answer = downloadCert(form);
			case "fetchexisting" -> answer = fetchExisting(form);
			case "updatepasscode" -> answer = updatePasscode(form);
			case "pfxstream" -> answer = pfxStream(form);
			default -> {
				reply(exchange, 404, "no such call: " + call);
				return;
			}
			}
			System.out.println(call + " " + form.keySet() + " -> " + answer.optString("status") + " " + answer.optString("message"));
			reply(exchange, 200, answer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				reply(exchange, 500, e.toString());
			} catch (Exception ignored) {
			}
		}
	}

	static JSONObject verify(Map<String, String> form) {
		JSONObject application = applications.get(form.get("applicationid"));
		if (application == null) {
			return error("Invalid application id");
		}
		if (!application.getString("passcode").equals(form.get("passcode"))) {
			return error("Invalid passcode");
		}
		if (due(application) == 0) {
			return error("The certificate of this application is already downloaded");
		}
		JSONObject answer = new JSONObject(application.toString()).put("status", "success");
		answer.remove("passcode");
		if (application.optBoolean("comboCertificate")) {
			boolean signature = due(application) == 2;
			answer.put("certPurpose", signature ? "signature" : "encryption");
			answer.put("message", signature ? "The signature certificate is due" : "The encryption certificate is due");
		}
		return answer;
	}

	static JSONObject tokenList() {
		JSONArray devices = data.getJSONArray("devices");
		JSONObject answer = new JSONObject().put("status", "success").put("length", devices.length());
		for (int i = 0; i < devices.length(); i++) {
			answer.put("deviceDisplayName" + (i + 1), devices.getString(i));
		}
		return answer;
	}

	static JSONObject downloadCert(Map<String, String> form) throws Exception {
		String id = form.get("applicationid");
		JSONObject application = applications.get(id);
		if (application == null || due(application) == 0 || !"TOKEN".equals(application.getString("downloadType"))) {
			return error("No token download is open for this application");
		}
		X509Certificate cert;
		if (application.getInt("isV2CmProcedure") == 1) {
			JcaPKCS10CertificationRequest csr = csr(form.get("encodedcsr"));
			if (csr == null) {
				return error("The certificate request is not valid");
			}
			cert = issue(application, csr.getPublicKey(), csr.getSubject());
		} else {
			PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(decode(form.get("enocodedpubkey"))));
			cert = issue(application, publicKey, null);
		}
		pending.put(id, cert);
		return certificateAnswer(application, cert);
	}

	static JSONObject fetchExisting(Map<String, String> form) throws Exception {
		X509Certificate cert = pending.get(form.get("appid"));
		if (cert == null) {
			return error("No issued certificate is waiting for this application");
		}
		return certificateAnswer(applications.get(form.get("appid")), cert);
	}

	static JSONObject updatePasscode(Map<String, String> form) {
		String id = form.get("applicationid");
		X509Certificate cert = pending.get(id);
		if (cert == null || !cert.getSerialNumber().toString().equals(form.get("certsrno"))) {
			return error("No certificate with this serial number is waiting for this application");
		}
		pending.remove(id);
		confirmed.merge(id, 1, Integer::sum);
		return new JSONObject().put("status", "success").put("message", "The download is confirmed");
	}

	static JSONObject pfxStream(Map<String, String> form) throws Exception {
		String id = form.get("applicationid");
		JSONObject application = applications.get(id);
		if (application == null || due(application) == 0) {
			return error("No open application").put("errorcode", "INVALID_APPLICATION");
		}
		if (!"PFX".equals(application.getString("downloadType"))) {
			return error("Not a PFX application").put("errorcode", "NOT_A_PFX_APPLICATION");
		}
		String password = form.getOrDefault("password", "");
		if (password.isEmpty()) {
			return error("No password").put("errorcode", "NO_PASSWORD");
		}
		PrivateKey privateKey;
		X509Certificate cert;
		if (application.getInt("isV2CmProcedure") == 1) {
			JcaPKCS10CertificationRequest csr = csr(form.get("encodedCSR"));
			if (csr == null) {
				return error("Invalid request").put("errorcode", "INVALID_CSR");
			}
			privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(decode(form.get("encodedPrivateKey"))));
			cert = issue(application, csr.getPublicKey(), csr.getSubject());
		} else {
			KeyPair keys = newKeyPair();
			privateKey = keys.getPrivate();
			cert = issue(application, keys.getPublic(), null);
		}
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(null, null);
		pfx.setKeyEntry(application.getString("commonname"), privateKey, password.toCharArray(),
				new Certificate[] { cert, cas.get(application.getString("rootname")).cert() });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pfx.store(out, password.toCharArray());
		confirmed.merge(id, 1, Integer::sum);
		return new JSONObject().put("status", "success").put("filedata", Base64.getEncoder().encodeToString(out.toByteArray()));
	}

	/** The request of PEM or Base64 text, or null where it can't be read or its signature is wrong. */
	static JcaPKCS10CertificationRequest csr(String text) {
		try {
			JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(decode(text.replaceAll("-----[A-Z ]+-----", "")));
			return csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())) ? csr : null;
		} catch (Exception e) {
			return null;
		}
	}

	static X509Certificate issue(JSONObject application, PublicKey publicKey, X500Name subject) throws Exception {
		if (subject == null) {
			X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, application.getString("commonname"));
			if (!application.isNull("orgName")) {
				name.addRDN(BCStyle.O, application.getString("orgName"));
			}
			subject = name.addRDN(BCStyle.ST, application.getJSONObject("state").getString("stateName"))
					.addRDN(BCStyle.EmailAddress, application.getString("emailId")).build();
		}
		boolean encryption = application.optBoolean("comboCertificate") && due(application) == 1;
		int years = Integer.parseInt(application.getJSONObject("certValidity").getString("certValidity").replaceAll("\\D.*", ""));
		Ca ca = cas.get(application.getString("rootname"));
		Date from = new Date();
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca.cert(), BigInteger.valueOf(++serial), from,
				new Date(from.getTime() + years * 365L * 24 * 3600 * 1000), subject, publicKey);
		builder.addExtension(Extension.keyUsage, true,
				new KeyUsage(encryption ? KeyUsage.keyEncipherment : KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.keys().getPrivate())));
	}

	static Ca selfSigned(String name, boolean ca) {
		try {
			KeyPair keys = newKeyPair();
			Date from = new Date();
			JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(name), BigInteger.valueOf(++serial), from,
					new Date(from.getTime() + 10 * 365L * 24 * 3600 * 1000), new X500Name(name), keys.getPublic());
			builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
			X509Certificate cert = new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
			return new Ca(keys, cert);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static SSLContext serverContext() throws Exception {
		Ca server = selfSigned("CN=localhost", false);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setKeyEntry("localhost", server.keys().getPrivate(), "changeit".toCharArray(), new Certificate[] { server.cert() });
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, "changeit".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), null, null);
		return context;
	}

	static JSONObject certificateAnswer(JSONObject application, X509Certificate cert) throws Exception {
		Base64.Encoder base64 = Base64.getEncoder();
		return new JSONObject().put("status", "success").put("certificate", base64.encodeToString(cert.getEncoded()))
				.put("cachain", new JSONArray().put(base64.encodeToString(cas.get(application.getString("rootname")).cert().getEncoded())));
	}

	/** How many certificates of the application are still to be confirmed. */
	static int due(JSONObject application) {
		int all = application.optBoolean("comboCertificate") ? 2 : 1;
		return all - confirmed.getOrDefault(String.valueOf(application.getInt("id")), 0);
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64 == null ? "" : base64);
	}

	static JSONObject error(String message) {
		return new JSONObject().put("status", "error").put("message", message);
	}

	static void reply(HttpExchange exchange, int code, String body) throws Exception {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/plain");
		exchange.sendResponseHeaders(code, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
