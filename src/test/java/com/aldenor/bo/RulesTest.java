/*
 * Checks the rules the download jobs depend on directly against DownloadHelper, GenerateCSR and
 * ServiceApiCaller, without the download screen. Only the transport test needs the stub service;
 * the others build their certificates and keys in memory with BouncyCastle and a PKCS12 keystore.
 */
package com.aldenor.bo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldenor.Stubs;

import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: how a certificate is written for each device, the DN of a v2Cm user,
 * and the answers of the service's two transports.
 */
class RulesTest {
	private final DownloadHelper downloadHelper = new DownloadHelper();

	@Test
	void writeCertificateKeepsTheChainButForMTokenAndNamesMoserbearEntriesByTheirCns() throws Exception {
		X509Certificate ca = certificate("CN=Test CA", "CN=Test CA");
		X509Certificate user = certificate("CN=Test User,O=Tests", "CN=Test CA");
		PrivateKey key = GenerateCSR.getInstance().getPrivateKey();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);

		// Safenet keeps the given chain, so the entry holds the user certificate and the CA, two
		// in all.
		assertEquals("success", downloadHelper.writeCertificate(ks, "pw", key, user, "safenet", new Certificate[] { ca }, "Safenet"));
		assertEquals(2, ks.getCertificateChain("safenet").length);
		// mToken stores only the user certificate, so the chain has length 1.
		assertEquals("success", downloadHelper.writeCertificate(ks, "pw", key, user, "mtoken", new Certificate[] { ca }, "mToken"));
		assertEquals(1, ks.getCertificateChain("mtoken").length);
		// Moserbear ignores the given alias and names the entry after the lower-cased subject and
		// issuer CNs followed by twelve digits.
		assertEquals("success", downloadHelper.writeCertificate(ks, "pw", key, user, "moserbear", new Certificate[] { ca }, "Moserbear"));
		assertTrue(Collections.list(ks.aliases()).stream().anyMatch(alias -> alias.matches("test user 's test ca \\d{12}")));
	}

	@Test
	void eachKeyPairKeepsItsOwnKeysAndAProviderWithoutRsaIsRefused() {
		GenerateCSR first = GenerateCSR.getInstance();
		PublicKey firstKey = first.getPublicKey();
		// Making a second instance must not change the keys of the first.
		GenerateCSR.getInstance();
		assertEquals(firstKey, first.getPublicKey());
		// The test expects a provider without RSA key generation, such as SunJCE, to be refused
		// with a ProviderException.
		assertThrows(ProviderException.class, () -> GenerateCSR.getInstance(Security.getProvider("SunJCE")));
	}

	@Test
	void v2CmUserDnTakesEachFieldInOrderWithoutCommas() {
		JSONObject user = new JSONObject().put("commonName", "Ravi, Kumar").put("subjectSerialNumber", "4a1f").put("organization", "Kumar Traders, Pvt")
				.put("organizationUnit", "Accounts,North").put("streetAddress", "1, Main Road").put("stateName", "Maharashtra").put("countryName", "IN")
				.put("title", "Manager").put("telephoneNumber", "022,1234").put("postalCode", "400001").put("pseudonym", "rk");
		// Fields join in a fixed order from CN to pseudonym; in the CN "Ravi, Kumar" becomes "Ravi
		// Kumar" with two spaces, while elsewhere ", " and "," each become one space.
		assertEquals("CN=Ravi  Kumar,serialNumber=4a1f,O=Kumar Traders Pvt,OU=Accounts North,street=1 Main Road,ST=Maharashtra,C=IN,T=Manager,"
				+ "telephoneNumber=022 1234,postalCode=400001,pseudonym=rk", downloadHelper.getv2CmUserObjDetails(user));
	}

	@Test
	void bothTransportsAnswerAnErrorCodeForANon200Answer() throws Exception {
		Stubs.start();
		ServiceApiCaller.setBaseUrl(Stubs.HTTP_BASE_URL);
		// The HTTP stub and the HTTPS port 8443 must both turn a 404 answer into the text
		// "error:404".
		assertEquals("error:404", ServiceApiCaller.callSerivce("nosuchpath", ""));
		ServiceApiCaller.setBaseUrl("https://localhost:8443/prod/");
		assertEquals("error:404", ServiceApiCaller.callSerivce("nosuchpath", ""));
	}

	private static X509Certificate certificate(String subject, String issuer) throws Exception {
		GenerateCSR keys = GenerateCSR.getInstance();
		Date now = new Date();
		// Serial 1 and a validity that starts and ends at the same instant; the issuer is only a
		// name, as the certificate is signed with the subject's own new key.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.ONE, now, now, new X500Name(subject), keys.getPublicKey());
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivateKey())));
	}
}
