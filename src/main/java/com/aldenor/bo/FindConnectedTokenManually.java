package com.aldenor.bo;

import com.aldenor.util.MyLogger;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

public class FindConnectedTokenManually {

	public static List<String> connectedToken(List<String> tokenList) {
		String status = null;
		List<String> deviceFound = new ArrayList<String>();
		for (String token : tokenList) {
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
			// stop at the first connected device
			break;
		}

		MyLogger.log("devices found:" + deviceFound.toString());
		TreeSet<String> treeSet = new TreeSet<String>();
		treeSet.addAll(deviceFound);
		deviceFound.clear();
		deviceFound.addAll(treeSet);
		return deviceFound;
	}

	public static String checkDevice(String deviceName) {
		MyLogger.log("-----------------------");
		KeyStore ks = null;
		PkcsLoader pkcsLoader = new PkcsLoader();
		String returnStatus = "found";
		try {
			switch (deviceName) {
			case "eTokenPro":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getEtokenProvider());
				break;

			case "Safenet":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getSafenetProvider());
				break;

			case "Watchdata":
				MyLogger.log("loading Watchdata ProxKey v2 dll file");
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getWatchDataV2Provider());
				break;

			case "PROXKey CSP V3.0":
				MyLogger.log("loading Watchdata ProxKey v3 dll file");
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getWatchDataV3Provider2());
				break;

			case "ePass2003":
				MyLogger.log("loading epass v2 dll file");
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getEpassV2Provider());
				break;

			case "HYP2003 CSP v3.0":
				MyLogger.log("loading epass v3 dll file");
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getEpassV3Provider());
				break;

			case "Gemalto":
				String machineType = "";
				try {
				    machineType = System.getProperty("sun.arch.data.model");
				} catch (Exception e) {
				    e.printStackTrace();
				    MyLogger.log("exception while sun.arch.data.model");
				}
				if(machineType.equalsIgnoreCase("32")){
					ks = KeyStore.getInstance("PKCS11", pkcsLoader.getGemalto32BitProvider());
					break;
				}else{
					ks = KeyStore.getInstance("PKCS11", pkcsLoader.getGemaltoProvider());
					break;
				}
				
			case "TrustKey":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getTrustKeyProvider());
				break;

			case "Moserbear":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getMoserBearProvider());
				break;

			case "mToken":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getMTokenProvider());
				break;

			case "Bit4id":
				ks = KeyStore.getInstance("PKCS11", pkcsLoader.getBit4IdProvider());
				break;

			default:
				break;
			}

		} catch (Exception e) {
			String msg = e.getMessage();
			MyLogger.log(msg);
			returnStatus = "notfound";
			if (msg.equalsIgnoreCase("load failed")) {
				returnStatus = "found";
			}
			e.printStackTrace();
		}
		return returnStatus;
	}

}
