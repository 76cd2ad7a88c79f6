/*
 * Checks which hardware tokens are present by turning each requested device name into a SunPKCS11
 * provider through PkcsLoader and asking that provider for a PKCS11 KeyStore. connectedToken loops
 * over the names and calls checkDevice for each one. checkDevice uses getProvider to map the name
 * to a provider and reports "found" or "notfound". The found names are merged, deduplicated and
 * sorted before being returned.
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;

import java.security.KeyStore;
import java.security.Provider;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FindConnectedTokenManually {

	public static List<String> connectedToken(List<String> tokenList) {
		String status = null;
		List<String> deviceFound = new ArrayList<String>();
		for (String token : tokenList) {
			// checkDevice never returns null, so equals is called on the status directly. Any
			// status other than "found" skips the name.
			status = checkDevice(token);
			if (!status.equals("found")) {
				continue;
			}
			MyLogger.log("device found:" + token);
			// eTokenPro and Safenet share one display entry
			if (!token.equals("eTokenPro") && !token.equals("Safenet")) {
				deviceFound.add(token);
			} else {
				deviceFound.add("eTokenPro/Safenet");
			}
		}

		MyLogger.log("devices found:" + deviceFound.toString());
		// The TreeSet sorts the names and drops duplicates. If both eTokenPro and Safenet are
		// found, "eTokenPro/Safenet" is added twice but kept once, giving for example [Gemalto,
		// eTokenPro/Safenet].
		TreeSet<String> treeSet = new TreeSet<String>();
		treeSet.addAll(deviceFound);
		deviceFound.clear();
		deviceFound.addAll(treeSet);
		return deviceFound;
	}

	/**
	 * The status starts as "found" and changes only when building the provider or KeyStore throws.
	 * An exception whose message is "load failed", in any case, is still reported as found; every
	 * other exception gives "notfound". Each call uses a fresh PkcsLoader.
	 */
	public static String checkDevice(String deviceName) {
		MyLogger.log("-----------------------");
		KeyStore ks = null;
		PkcsLoader pkcsLoader = new PkcsLoader();
		String returnStatus = "found";
		try {
			Provider provider = getProvider(deviceName, pkcsLoader);
			if (provider != null) {
				ks = KeyStore.getInstance("PKCS11", provider);
			}
		} catch (Exception e) {
			String msg = e.getMessage();
			MyLogger.log(msg);
			returnStatus = "notfound";
			if ("load failed".equalsIgnoreCase(msg)) {
				returnStatus = "found";
			}
			e.printStackTrace();
		}
		return returnStatus;
	}

	/**
	 * The provider of a device by its display name; "eTokenPro/Safenet" takes the eToken one.
	 */
	public static Provider getProvider(String deviceName, PkcsLoader pkcsLoader) {
		switch (deviceName) {
		case "eTokenPro":
		case "eTokenPro/Safenet":
			return pkcsLoader.getEtokenProvider();

		case "Safenet":
			return pkcsLoader.getSafenetProvider();

		case "Watchdata":
			MyLogger.log("loading Watchdata ProxKey v2 dll file");
			return pkcsLoader.getWatchDataV2Provider();

		case "PROXKey CSP V3.0":
			MyLogger.log("loading Watchdata ProxKey v3 dll file");
			return pkcsLoader.getWatchDataV3Provider2();

		case "ePass2003":
			MyLogger.log("loading epass v2 dll file");
			return pkcsLoader.getEpassV2Provider();

		case "HYP2003 CSP v3.0":
			MyLogger.log("loading epass v3 dll file");
			return pkcsLoader.getEpassV3Provider();

		case "Gemalto":
			String machineType = "";
			try {
			    machineType = System.getProperty("sun.arch.data.model");
			} catch (Exception e) {
			    e.printStackTrace();
			    MyLogger.log("exception while sun.arch.data.model");
			}
			// sun.arch.data.model reports the JVM's bitness. Only the value "32" picks the 32-bit
			// Gemalto config; any other value uses the default one.
			if(machineType.equalsIgnoreCase("32")){
				return pkcsLoader.getGemalto32BitProvider();
			}else{
				return pkcsLoader.getGemaltoProvider();
			}
			
		case "TrustKey":
			return pkcsLoader.getTrustKeyProvider();

		case "Moserbear":
			return pkcsLoader.getMoserBearProvider();

		case "mToken":
			return pkcsLoader.getMTokenProvider();

		case "Bit4id":
			return pkcsLoader.getBit4IdProvider();

		default:
			// Unmatched names yield null, so checkDevice skips the KeyStore lookup for them.
			return null;
		}
	}

}
