/*
 * Client-side helper for the certificate download flow. Each network method URL-encodes a form
 * body, posts it through ServiceApiCaller to an endpoint named in the properties file, and parses
 * the JSON reply. The other methods map JSON into a Subscriber or a subject DN string, or write
 * issued certificates into a KeyStore. The class keeps no fields, so its methods share no state.
 * Failures are mostly reported through return values (null, error JSON or message strings) rather
 * than thrown.
 */
package com.aldenor.bo;

import com.aldenor.model.Subscriber;
import com.aldenor.util.Base64Encoder;
import com.aldenor.util.MyLogger;
import com.aldenor.util.ReadResourceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class DownloadHelper {
	/**
	 * Returns the parsed server reply. Connection refusals and unknown hosts become
	 * {"status":"error","connissue":"ConnectionFailed"}, while any other failure, including
	 * unparsable JSON, returns null, so callers can tell a network outage from other errors. The
	 * version string is Base64-encoded before URL-encoding.
	 */
	public JSONObject verifiyDetails(Subscriber subscriber) {
		JSONObject jsonObject=null;
		try {
			String postParameters="applicationid="+URLEncoder.encode(subscriber.getAppliationId().toString(),"UTF-8")+"&passcode="+URLEncoder.encode(subscriber.getPassCode(),"UTF-8")+"&versioninfo="+URLEncoder.encode(Base64Encoder.encode(VersionInfo.VERSION.getBytes()),"UTF-8");
			String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("verify.service"), postParameters);
			MyLogger.log("response:"+response);
			jsonObject=new JSONObject(response);
		}catch(ConnectException e) {
			e.printStackTrace();
			jsonObject=new JSONObject();
			jsonObject.put("status","error");
			jsonObject.put("connissue","ConnectionFailed");
		}catch(UnknownHostException e) {
			e.printStackTrace();
			jsonObject=new JSONObject();
			jsonObject.put("status","error");
			jsonObject.put("connissue","ConnectionFailed");
		}catch(Exception e) {
			e.printStackTrace();
			MyLogger.log("Exception at verifyDetails() of DownloadHelper:"+e.getMessage());
			jsonObject=null;
		}
		return jsonObject;
	}
	/**
	 * Returns "success" after writing the file, the server's errorcode when the status is not
	 * success, "Unknown" when no errorcode is given, or "exception" for any thrown error, such as
	 * a null isV2CmProcedure or a failed file write.
	 */
	public String downloadPFXFile(Subscriber provisionData,File file,String certClass,String rootNm,Integer isV2CmProcedure,String encodedCsr,String encodedPrivateKey,String v2CmUserCN) {
		try {
			// When the internal class name matches the class1 property, the certtype sent is the
			// subscriber's cert type instead of the certClass argument.
			if(provisionData.getCertClassInternalName().equalsIgnoreCase(ReadResourceUtil.getPropertyValue("class1"))) {
				certClass=provisionData.getCertType();
			}
			String postParameters="applicantname="+URLEncoder.encode(provisionData.getCommonName(),"UTF-8")+"&applicationid="+URLEncoder.encode(provisionData.getAppliationId().toString(),"UTF-8")+"&password="+URLEncoder.encode(provisionData.getPfxPassword(),"UTF-8")+"&certtype="+certClass+"&rootname="+rootNm+"&isV2CmProcedure="+URLEncoder.encode(isV2CmProcedure.toString(),"UTF-8")
			+"&class2dsUsername="+URLEncoder.encode(v2CmUserCN,"UTF-8");
			 
					// The CSR and private key are sent only when isV2CmProcedure is 1; any other
					// value omits both.
					if(isV2CmProcedure==1)
						postParameters+="&encodedCSR="+URLEncoder.encode(encodedCsr,"UTF-8")+"&encodedPrivateKey="+URLEncoder.encode(encodedPrivateKey,"UTF-8");
			
			String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.pfxstream"), postParameters);
			// the request carries the pfx password and private key, so only non-secret details are logged
			MyLogger.log("pfx download requested for applicationid:"+provisionData.getAppliationId());
			JSONObject jResponse=new JSONObject(response);
			
			// filedata is Base64 text, and its decoded bytes overwrite any existing content of the
			// target file.
			if(jResponse.get("status").equals("success")) {
				String filedata=jResponse.getString("filedata");
				FileOutputStream fos=new FileOutputStream(file);
				fos.write(Base64Encoder.decode(filedata));
				fos.flush();
				fos.close();
				MyLogger.log("download success...");
				return "success";  
			}else {
				if(jResponse.isNull("errorcode")) {
					return "Unknown";
				}else {
					return jResponse.getString("errorcode");
				}
			}
		}catch(Exception e) {
			MyLogger.log("Exception at downloadPFXFile() of DownloadHelper:"+e.getMessage());
			e.printStackTrace();
		}
			return "exception";
	}
	
	/**
	 * Copies each present, non-null JSON field into a new Subscriber. certType, certClass,
	 * subscribertype, orgType, state and certValidity are nested objects whose inner label is
	 * read, and a nested object lacking that inner key makes getString throw.
	 */
	public Subscriber getApplicationDetails(JSONObject jObject) {
		Subscriber subscriber=new Subscriber();
		if(!jObject.isNull("commonname"))
			subscriber.setCommonName(jObject.getString("commonname"));
		if(!jObject.isNull("mobileNumber"))
			subscriber.setMobile(jObject.getString("mobileNumber"));
		if(!jObject.isNull("emailId"))
			subscriber.setEmail(jObject.getString("emailId"));
		if(!jObject.isNull("certType"))
			subscriber.setCertType(jObject.getJSONObject("certType").getString("certTypeName"));
		if(!jObject.isNull("id"))
			subscriber.setAppliationId(jObject.getInt("id"));
		if(!jObject.isNull("certClass")) {
			subscriber.setCertClass(jObject.getJSONObject("certClass").getString("certificateLabel"));
			subscriber.setCertClassInternalName(jObject.getJSONObject("certClass").getString("certificateClassName"));
		}
		if(!jObject.isNull("subscribertype"))
			subscriber.setSubscriberType(jObject.getJSONObject("subscribertype").getString("subscriberType"));
		// For an Individual subscriber (case-insensitive) the organisation fields are forced to
		// "NA" whatever the JSON holds; otherwise each is copied only when present.
		if(subscriber.getSubscriberType().equalsIgnoreCase("Individual")) {
			subscriber.setOrgName("NA");
			subscriber.setOrgType("NA");
		}else {
			if(!jObject.isNull("orgName")) 
				subscriber.setOrgName(jObject.getString("orgName"));
			if(!jObject.isNull("orgType")) {
				subscriber.setOrgType(jObject.getJSONObject("orgType").getString("orgTypeLabel"));
			}
		}
		
		if(!jObject.isNull("pancardNo"))
			subscriber.setPan(jObject.getString("pancardNo"));
		if(!jObject.isNull("gender"))
			subscriber.setGender(jObject.getString("gender"));
		if(!jObject.isNull("dob"))
			subscriber.setDob(jObject.getString("dob"));
		if(!jObject.isNull("country"))
			subscriber.setCountry(jObject.getString("country"));
		if(!jObject.isNull("nationality"))
			subscriber.setNationality(jObject.getString("nationality"));
		if(!jObject.isNull("state")) 
			 subscriber.setState(jObject.getJSONObject("state").getString("stateName"));
		if(!jObject.isNull("city"))
			subscriber.setCity(jObject.getString("city"));
		if(!jObject.isNull("postalCode"))
			subscriber.setPincode(jObject.getString("postalCode"));
		if(!jObject.isNull("certValidity"))
			subscriber.setValidity(jObject.getJSONObject("certValidity").getString("certValidity"));
		if(!jObject.isNull("address"))
			subscriber.setAddress(jObject.getString("address"));	
	    return subscriber;
	}
	/**
	 * Posts the encoded CSR and public key with token details and returns the parsed reply, or
	 * null on any failure, including unparsable JSON or a null argument.
	 */
	public JSONObject sendCSR(String encodedCSR,String encodedPubKey,Integer applicationId,String tokenInfo,String rootName,Integer isV2CmProcedure) {
		JSONObject jsonObject=null;
		try {
			String postParameters="encodedcsr="+URLEncoder.encode(encodedCSR,"UTF-8")+"&enocodedpubkey="+URLEncoder.encode(encodedPubKey,"UTF-8")+"&applicationid="+URLEncoder.encode(applicationId.toString(),"UTF-8")+"&tokeninfo="+URLEncoder.encode(tokenInfo,"UTF-8")+"&rootname="+URLEncoder.encode(rootName,"UTF-8")+"&isV2CmProcedure="+URLEncoder.encode(isV2CmProcedure.toString(),"UTF-8");
			String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.dsc.token.url"), postParameters);
			jsonObject=new JSONObject(response);
			
		}catch(Exception e) {
			MyLogger.log("exception @sendCSR:"+e.getMessage());
			jsonObject=null;
		}
		return jsonObject;
		
	}
	/**
	 * Returns the parsed reply for the application id, or null on any failure.
	 */
	public JSONObject checkIfAlreadyIssued(Integer applicationId) {
		JSONObject jsonObject=null;
		try{
			String params="&appid="+URLEncoder.encode(applicationId.toString(),"UTF-8");
			String response=ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.fetch.existing.url"),params);
			MyLogger.log("response:"+response);
			jsonObject=new JSONObject(response);
		}catch(Exception e) {
			MyLogger.log("exception @sendCSR:"+e.getMessage());
			jsonObject=null;
		}
		return jsonObject;
	}
	
	/**
	 * Builds the chain as userCert followed by each caChain entry in order, so [intermediate,
	 * root] gives [user, intermediate, root], and a null caChain gives a one-element chain. It
	 * then stores privateKey under the alias, protected by password, and returns "success" or the
	 * exception message, which may be null.
	 */
	public String writeCertificate(KeyStore ks,String password,PrivateKey privateKey,Certificate userCert,String aliase,Certificate[] caChain,String deviceName) {
		
		try {
			Certificate[] finalChain=null;
			
			if(caChain==null) {
				 finalChain=new Certificate[1];
				 finalChain[0]=userCert;
			}else {
				finalChain=new Certificate[caChain.length+1];
				finalChain[0]=userCert;
				int j=1;
				for(int i=0;i<caChain.length;i++) {
					finalChain[j]=caChain[i];
					j++;
				}
			}
			
			// For an mToken device the chain is cut back to the user certificate alone, discarding
			// the CA certificates added above.
			if(deviceName.equalsIgnoreCase("mToken")) {
				finalChain=new Certificate[1];
				finalChain[0]=userCert;
				MyLogger.log("finalChain will contain only user certificate");
			}
			 
			
			// For a Moserbear device the supplied alias is replaced by the subject CN, " 's ", the
			// issuer CN and a 12-digit ddMMyyHHmmss timestamp of the current local time, for
			// example "Sample User 's Test CA " plus that timestamp. Runs in different seconds
			// therefore get different aliases.
			if(deviceName.equalsIgnoreCase("Moserbear")) {
				String dn=((X509Certificate) userCert).getSubjectDN().getName();
		    	  SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss"); 
					Date date = new Date();
		    	 
		    	 String  CN = getValByAttributeTypeFromIssuerDN(dn, "CN=");
					String issuerCN = getValByAttributeTypeFromIssuerDN(((X509Certificate)userCert).getIssuerDN().getName(), "CN=");
					aliase= (CN+" 's "+issuerCN+" "+formatter.format(date));
			}
			
			
			MyLogger.log("with aliase:"+aliase);
			// setKeyEntry overrides any existing entry with the same alias.
			ks.setKeyEntry(aliase,privateKey,password.toCharArray(),finalChain);
			return "success";
		}catch(Exception e) {
			MyLogger.log("exception occured while write certificate");
			e.printStackTrace();
			return e.getMessage();
		}
		   }
	
	
	/**
	 * Stores userCert alone as a certificate entry with no private key, after the same Moserbear
	 * alias rewrite as writeCertificate. Returns "success" or the exception message.
	 */
	public String writeCertificateExisting(KeyStore ks,String password,Certificate userCert,String aliase,Certificate[] caChain,String deviceName) {
		
		try {
			Certificate[] finalChain=null;
			
			if(caChain==null) {
				 finalChain=new Certificate[1];
				 finalChain[0]=userCert;
			}else {
				finalChain=new Certificate[caChain.length+1];
				finalChain[0]=userCert;
				int j=1;
				for(int i=0;i<caChain.length;i++) {
					finalChain[j]=caChain[i];
					j++;
				}
			}
			
			if(deviceName.equalsIgnoreCase("Watchdata") || deviceName.equalsIgnoreCase("mToken") || deviceName.equalsIgnoreCase("Moserbear") || deviceName.equalsIgnoreCase("Gemalto")) {
				finalChain=new Certificate[1]; 
				finalChain[0]=userCert;
			}
			
			if(deviceName.equalsIgnoreCase("Moserbear")) {
				String dn=((X509Certificate) userCert).getSubjectDN().getName();
		    	  SimpleDateFormat formatter = new SimpleDateFormat("ddMMyyHHmmss"); 
					Date date = new Date();
		    	 
		    	 String  CN = getValByAttributeTypeFromIssuerDN(dn, "CN=");
					String issuerCN = getValByAttributeTypeFromIssuerDN(((X509Certificate)userCert).getIssuerDN().getName(), "CN=");
					aliase= (CN+" 's "+issuerCN+" "+formatter.format(date));
			}
			
			
			MyLogger.log("with aliase:"+aliase);
			// setCertificateEntry throws if the alias already holds a non-certificate entry such
			// as a key entry, which surfaces as the returned message.
			ks.setCertificateEntry(aliase,userCert);
			return "success";
		}catch(Exception e) {
			MyLogger.log("exception occured while write certificate");
			e.printStackTrace();
			return e.getMessage();
		}
		}
	
	/**
	 * Posts the certificate serial number and token details for the application and returns the
	 * raw response text, or the exception message on failure.
	 */
	public String updatePasscode(String applicationId,BigInteger cerSrno,String tokenInfo,Integer isV2CmProcedure,String rootName) {
		try {
			MyLogger.log("=== TokenInfo === : "+tokenInfo);
			String postParameters="applicationid="+URLEncoder.encode(applicationId,"UTF-8")+"&certsrno="+URLEncoder.encode(cerSrno.toString(),"UTF-8")+"&tokeninfo="+URLEncoder.encode(tokenInfo,"UTF-8")+"&isV2CmProcedure="+URLEncoder.encode(isV2CmProcedure.toString(),"UTF-8")+"&rootName="+URLEncoder.encode(rootName,"UTF-8");
			String response = ServiceApiCaller.callSerivce(ReadResourceUtil.getPropertyValue("download.update.passcode.url"), postParameters);
			MyLogger.log("response of updatePasscode:"+response);
			return response;
		}catch(Exception ex) {
			MyLogger.log("exception @ updatePasscode:"+ex.getMessage());
			ex.printStackTrace();
			return ex.getMessage();
			}
	}
	
	/**
	 * Returns the value of the first comma-separated DN component containing attributeType, or an
	 * empty string when none does. For example, "CN=Sample User, O=Unit" with "CN=" splits into
	 * "CN=Sample User" and " O=Unit". The first component matches, is trimmed and split on "=",
	 * giving "Sample User". A value that itself contains "=" keeps only the text before its next
	 * "=".
	 */
	private  String getValByAttributeTypeFromIssuerDN(String dn, String attributeType) {
	         
	    String val = "", dnSplits[], dnSplit, cnSplits[];
	             
	    dnSplits = dn.split(",");
	         
	         for(int x = 0;x<dnSplits.length;x++) {
	                 
	                 dnSplit = dnSplits[x];
	                 if(dnSplit.contains(attributeType)) {
	                         cnSplits = dnSplit.trim().split("=");
	                         if(null!=cnSplits[1]) {
	                                 val = cnSplits[1].trim();
	                                 break;
	                         }
	                 }
	         }
	         return val;
	 }
	/**
	 * Builds a subject DN string from whichever fields are non-null, in the fixed order CN,
	 * serialNumber, O, OU, street, ST, C, T, telephoneNumber, postalCode, pseudonym, with every
	 * part after CN prefixed by a comma. Commas inside values become spaces so they cannot split
	 * an attribute. For O, OU and street, ", " is first collapsed to one space. So organization
	 * "North, Unit" gives ",O=North Unit", while commonName "Doe, Jane" gives "CN=Doe  Jane" with
	 * two spaces.
	 */
	public String getv2CmUserObjDetails(JSONObject v2CmUserObj) {
		
		StringBuilder v2CmUserCN=new StringBuilder();
		
		if(!v2CmUserObj.isNull("commonName")) 
			v2CmUserCN.append("CN=").append(v2CmUserObj.getString("commonName").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("subjectSerialNumber")) 
			v2CmUserCN.append(",serialNumber=").append(v2CmUserObj.getString("subjectSerialNumber").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("organization")) 
			v2CmUserCN.append(",O=").append(v2CmUserObj.getString("organization").replaceAll(", "," ").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("organizationUnit")) 
			v2CmUserCN.append(",OU=").append(v2CmUserObj.getString("organizationUnit").replaceAll(", "," ").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("streetAddress")) 
			v2CmUserCN.append(",street=").append(v2CmUserObj.getString("streetAddress").replaceAll(", "," ").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("stateName")) 
			v2CmUserCN.append(",ST=").append(v2CmUserObj.getString("stateName").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("countryName")) 
			v2CmUserCN.append(",C=").append(v2CmUserObj.getString("countryName").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("title")) 
			v2CmUserCN.append(",T=").append(v2CmUserObj.getString("title").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("telephoneNumber")) 
			v2CmUserCN.append(",telephoneNumber=").append(v2CmUserObj.getString("telephoneNumber").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("postalCode")) 
			v2CmUserCN.append(",postalCode=").append(v2CmUserObj.getString("postalCode").replaceAll(",", " "));
		if(!v2CmUserObj.isNull("pseudonym")) 
			v2CmUserCN.append(",pseudonym=").append(v2CmUserObj.getString("pseudonym").replaceAll(",", " "));

		return v2CmUserCN.toString();
	}
	
}
