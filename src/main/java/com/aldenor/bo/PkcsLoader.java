/*
 * Builds SunPKCS11 providers for the supported token types and works with the key stores they
 * expose. Each get...Provider method reads a named .cfg resource from the classpath, passes its
 * text to SunPKCS11 as inline configuration, and keeps the result in the provider field, which
 * logOutDevice later uses. loadKeyStore registers a provider and logs in with a PIN.
 * getCertificateList, getExpiryDate and writeCertificate then read from or copy out of the loaded
 * store, sharing state such as password and notAfterDate through fields. getDeviceList fetches the
 * server's list of supported device names through ServiceApiCaller.
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.login.LoginException;

import org.json.JSONObject;

/******************************************************************************
 * @description: This class is used to create KeyStore object based on
 *               PKCS11 token providers.
 ******************************************************************************/
public class PkcsLoader {
	private InputStream cfgFileStream = null;
	private final String ALADDIN = "pkcs11_Aladdin.cfg";
	private final String SAFENET = "pkcs11_Safenet.cfg";
	private final String ETOKEN = "pkcs11_eToken.cfg";
	private final String EPASS_V2 = "pkcs11_ePass_v2.cfg";
	private final String WATCHDATA_V2 = "pkcs11_Watchdata_v2.cfg";
	private final String GEMALTO = "pkcs11_gemalto.cfg";
	private final String GEMALTO32BIT = "pkcs11_gemalto_32bit.cfg";
	private final String MOSERBEAR = "pkcs11_moserbear.cfg";
	private final String TRUST_KEY = "pkcs11_trustkey.cfg";
	private final String MTOKEN = "pkcs11_mToken.cfg";
	private final String BIT4ID = "pkcs11_bit4id.cfg";
	private final String DIGIKEY = "pkcs11_digikey.cfg";

	private final String WATCHDATA_V3 = "pkcs11_Watchdata_v3.cfg";
	private final String WATCHDATA2_V3 = "pkcs11_Watchdata2_v3.cfg";
	private final String EPASS_V3 = "pkcs11_ePass_v3.cfg";
	
	/**
	 * Holds the provider made by the most recent get...Provider call on this instance. Only that
	 * provider is logged out by logOutDevice.
	 */
	private AuthProvider provider = null;
	private KeyStore ks = null;
	private PublicKey publicKey = null;
	private PrivateKey privateKey = null;
	private Key key = null;
	private String aliase = null;
	private BigInteger serialNo = null;
	private X509Certificate x509Certificate = null;
	private Certificate certificate = null;
	/**
	 * Set by getExpiryDate(alias, ks). The no-argument getExpiryDate formats this value, so that
	 * call must come first.
	 */
	private Date notAfterDate = null;
	/**
	 * Set by loadKeyStore and reused by writeCertificate to protect the copied entry, so
	 * loadKeyStore must run before writeCertificate.
	 */
	private String password = null;
	private Certificate[] chain = null;
	
	
	public static final String EPASS_DLL_FILE = "eps2003csp11.dll";

	public Provider getEtokenProvider() {
		provider = newSunPKCS11(getPKCSStram(ETOKEN));
		return provider;
	}

	public Provider getTrustKeyProvider() {
		provider = newSunPKCS11(getPKCSStram(TRUST_KEY));
		return provider;
	}

	public Provider getSafenetProvider() {
		MyLogger.log("loading LIBRARY:" + SAFENET);
		provider = newSunPKCS11(getPKCSStram(SAFENET));
		return provider;
	}

	public Provider getEpassV2Provider() {
		MyLogger.log("loading epass PKCS11 LIBRARY:" + EPASS_V2);
		provider = newSunPKCS11(getPKCSStram(EPASS_V2));
		return provider;
	}
	
	public Provider getEpassV3Provider(){
		MyLogger.log("loading epass PKCS11 LIBRARY:" + EPASS_V3);
		provider = newSunPKCS11(getPKCSStram(EPASS_V3));
		return provider;
	}

	public Provider getAladdinProvider() {
		provider = newSunPKCS11(getPKCSStram(ALADDIN));
		return provider;
	}

	public Provider getWatchDataV2Provider() {
		provider = newSunPKCS11(getPKCSStram(WATCHDATA_V2));
		return provider;
	}
	public Provider getWatchDataV3Provider() {
		provider = newSunPKCS11(getPKCSStram(WATCHDATA_V3));
		return provider;
	}

	public Provider getWatchDataV3Provider2() {
		provider = newSunPKCS11(getPKCSStram(WATCHDATA2_V3));
		return provider;
	}

	public Provider getGemaltoProvider() {
		MyLogger.log("loading LIBRARY:" + GEMALTO);
		provider = newSunPKCS11(getPKCSStram(GEMALTO));
		return provider;
	}

	public Provider getGemalto32BitProvider() {
		MyLogger.log("loading LIBRARY:" + GEMALTO32BIT);
		provider = newSunPKCS11(getPKCSStram(GEMALTO32BIT));
		return provider;
	}

	public Provider getMoserBearProvider() {
		provider = newSunPKCS11(getPKCSStram(MOSERBEAR));
		return provider;
	}

	public Provider getMTokenProvider() {
		provider = newSunPKCS11(getPKCSStram(MTOKEN));
		return provider;
	}
	
	public Provider getBit4IdProvider(){
		provider =  newSunPKCS11(getPKCSStram(BIT4ID));
		return provider;
	}
	
	public Provider getDigiKeyProvider(){
		MyLogger.log("loading LIBRARY:" + DIGIKEY);
		provider = newSunPKCS11(getPKCSStram(DIGIKEY));
		return provider;
		
	}

	public KeyStore loadKeyStore(Provider provider, String password) throws Exception {
		this.password = password;
			// an earlier provider of the same name would stay registered, and the JCA would not find this token's keys
			Security.removeProvider(provider.getName());
			Security.addProvider(provider);
			// A PKCS11 KeyStore reads no stream, so load is given null and the password acts as
			// the token PIN for the login. The password must not be null.
			ks = KeyStore.getInstance("PKCS11",provider);
			ks.load(null, this.password.toCharArray());
		return ks;
	}
	
	/**
	 * A LoginException is printed rather than thrown. Nothing happens if this instance has not
	 * made a provider yet.
	 */
	public void logOutDevice(){
		try {
			if(provider !=null)
			provider.logout();
		} catch (LoginException ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Maps a signing name to its alias. It keeps only certificates whose key usage has both
	 * digitalSignature (bit 0) and nonRepudiation (bit 1) set. The subject DN is split on commas,
	 * and each part containing "CN=" becomes a key with that text removed. The duplicate counter
	 * is shared across the whole call, so three certificates all named CN=Alpha give the keys
	 * Alpha, Alpha1 and Alpha2.
	 */
	public Map<String, String> getCertificateList(KeyStore ks) throws KeyStoreException {
		Map<String,String> hm = new HashMap<String,String>();
		Enumeration<String> aliases = ks.aliases();
		
		int duplicatename = 1;

		while(aliases.hasMoreElements()){
			// The alias is written to the field, so after the loop the field holds the last alias
			// enumerated.
			aliase = aliases.nextElement();
			X509Certificate x509Cert = (X509Certificate) ks.getCertificate(aliase);
			String cn = x509Cert.getSubjectX500Principal().getName();
			boolean[] keyUsageArr = x509Cert.getKeyUsage();
			// getKeyUsage returns null when the certificate has no KeyUsage extension, and such
			// certificates are skipped.
			if(keyUsageArr != null){
				boolean isDigitalSig = keyUsageArr[0];
				boolean isNonRepud = keyUsageArr[1];
				
				if(isDigitalSig && isNonRepud){
					String[] splitedValues = cn.split(",");
					for(int i=0;i<splitedValues.length;i++){
						if(splitedValues[i].contains("CN=")){
							String key = splitedValues[i].replaceAll("CN=", "");
							if(hm.containsKey(key)){
								key = key+ duplicatename++;
							}
							hm.put(key, aliase);
						}
					}
				}
			}
		}
		return hm;
	}
	
	private String getDateInString(Date date){
		// Formats the date as two-digit day, two-digit month and four-digit year, separated by
		// slashes.
		SimpleDateFormat sdfr = new SimpleDateFormat("dd/MM/yyyy");  
		return sdfr.format(date);
		
	}
	
	public String getExpiryDate(){
		return getDateInString(notAfterDate);
	}
	
	private InputStream getPKCSStram(String cfgName) {
		// The name is resolved from the root of the classpath. The stream is also kept in
		// cfgFileStream.
		cfgFileStream = getClass().getClassLoader().getResourceAsStream(cfgName);
		return cfgFileStream;
	}

	private AuthProvider newSunPKCS11(InputStream cfgStream) {
		try (cfgStream) {
			// The "--" prefix makes SunPKCS11's configure treat the argument as the configuration
			// text itself rather than a file path. configure returns a new SunPKCS11 instance,
			// cast here to AuthProvider. The try-with-resources closes the config stream, and read
			// failures are rethrown unchecked as ProviderException.
			return (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + new String(cfgStream.readAllBytes()));
		} catch (IOException ex) {
			throw new ProviderException(ex);
		}
	}
	
	/**
	 * Reports each token family whose native library file, at the path named in the properties,
	 * exists as a regular file. Names are added in the fixed order below, so if only the ePass and
	 * Gemalto files are present the result is [EPASS, GEMALTO]. The aladdin library is reported as
	 * ETOKEN.
	 */
	public List<String> getAvailableTokens(){
		ArrayList<String> arrayList = new ArrayList<String>();
		File file =null;
		
		//aladdin 
		file = new File(ReadResourceUtil.getPropertyValue("aladdin_library"));
		if(file.isFile()){
			arrayList.add("ETOKEN");
		}
		
		//WATCH Data 
		file = new File(ReadResourceUtil.getPropertyValue("watchdata_library"));
		if(file.isFile()){
			arrayList.add("WATCHDATA");
		}		
		
		//ePass 
		file = new File(ReadResourceUtil.getPropertyValue("epass_library"));
		if(file.isFile()){
			arrayList.add("EPASS");
		}	
		
		//gemalto 
		file = new File(ReadResourceUtil.getPropertyValue("gemalto_library"));
		if(file.isFile()){
			arrayList.add("GEMALTO");
		}
		
		//moserbear
		file = new File(ReadResourceUtil.getPropertyValue("moserbear_library"));
		if(file.isFile()){
			arrayList.add("MOSERBEAR");
		}
		
		//trustkey
		file = new File(ReadResourceUtil.getPropertyValue("trust_library"));
		if(file.isFile()){
			arrayList.add("TRUST_KEY");
		}
		
		return arrayList;
		
	}
	
	/**
	 * Also stores the certificate and its expiry in fields for the no-argument overload. On
	 * KeyStoreException the empty string is returned.
	 */
	public String getExpiryDate(String aliase,KeyStore ks){
		String date ="";
		try {
			x509Certificate = (X509Certificate) ks.getCertificate(aliase);
			notAfterDate = x509Certificate.getNotAfter();
			date =  getDateInString(notAfterDate);
		} catch (KeyStoreException ex) {
			ex.printStackTrace();
		}
		return date;
	}
	
	public void writeCertificate(KeyStore sourceKs,KeyStore destKs) throws Exception {
		Enumeration<String> aliases =  sourceKs.aliases();
		String alias = "";
		// The loop leaves alias at the last name enumerated, so only that one entry is copied;
		// with an empty source, alias stays "". The entry is read with a fixed password and
		// written under the password given to loadKeyStore.
		while(aliases.hasMoreElements()){
			alias = aliases.nextElement();
		}
		
		KeyStore.PasswordProtection passwordProtection = new KeyStore.PasswordProtection("SOURCE_KEYSTORE_PASSWORD".toCharArray());
		KeyStore.Entry entry = sourceKs.getEntry(alias, passwordProtection);
		KeyStore.PasswordProtection protection = new KeyStore.PasswordProtection(password.toCharArray());
		
        destKs.setEntry(alias, entry, protection);
	}
	
	/**
	 * The response must carry "status", and only "success" is read further. In that case the
	 * entries deviceDisplayName1 up to deviceDisplayName<length> are collected in order; for
	 * example, length 2 reads deviceDisplayName1 and deviceDisplayName2. A null response or any
	 * other status gives an empty list.
	 */
	public List<String> getDeviceList(String codebase) {
		List<String> list = new ArrayList<String>();
		JSONObject jsonmap = getSupportedDeviceList(codebase);
		if(jsonmap == null){
			return list;
		}
		String status = (String) jsonmap.get("status");
		if(status.equals("success")){
			int length = jsonmap.getInt("length");
			for(int i =1; i<= length;i++){
				String dspName = (String) jsonmap.get("deviceDisplayName"+i);
				list.add(dspName);
			}
		}
		return list;
	}


	/**
	 * codebase is the service path appended to the base URL, and the post body is empty. Any
	 * failure is logged and returns null. This includes a non-JSON reply such as the "error:404"
	 * string that ServiceApiCaller.post returns for a non-200 status.
	 */
	private JSONObject getSupportedDeviceList(String codebase) {
		JSONObject jsonMap = null;
		try {
		String responseTokens = ServiceApiCaller.callSerivce(codebase, "");
		MyLogger.log("usbtokenlist api resonse:"+responseTokens);
		jsonMap = new JSONObject(responseTokens);
		return jsonMap;
		}catch(Exception ex){
			MyLogger.log("exception at pkcsloder:"+ex.getMessage());
		}
		
		return null;
	}
	
	

}
