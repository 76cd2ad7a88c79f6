/*
 * Carries one applicant's data between the download screen and its helpers: verifyApplication
 * fills only appliationId and passCode for the request, getApplicationDetails returns the record
 * built from the service's answer, details reads it back for display, and downloadPfx adds the PFX
 * password. Every field is a plain property without checks and starts as null.
 */
package com.aldenor.model;

/******************************************************************************
 * @description: An applicant and the details of the application.
 ******************************************************************************/
public class Subscriber {
	/**
	 * Boxed, so it stays null until set; verifyApplication only ever sets a value of at most nine
	 * digits.
	 */
	private Integer appliationId;
	/**
	 * Sent with the application id when the service is asked to verify it.
	 */
	private String passCode;
	/**
	 * Set by downloadPfx just before the file is requested, after it has checked that the password
	 * is not empty.
	 */
	private String pfxPassword;
	/**
	 * Also forms the token alias, a common name followed by the application id, and the suggested
	 * PFX file name.
	 */
	private String commonName;
	private String mobile;
	private String email;
	private String certType;
	private String certClass;
	private String certClassInternalName;
	private String subscriberType;
	private String orgName;
	private String orgType;
	private String pan;
	private String gender;
	private String dob;
	private String country;
	private String nationality;
	private String state;
	private String city;
	private String pincode;
	/**
	 * Kept as text and shown unchanged on the details line for validity.
	 */
	private String validity;
	private String address;

	public Integer getAppliationId() {
		return appliationId;
	}

	public void setAppliationId(Integer appliationId) {
		this.appliationId = appliationId;
	}

	public String getPassCode() {
		return passCode;
	}

	public void setPassCode(String passCode) {
		this.passCode = passCode;
	}

	public String getPfxPassword() {
		return pfxPassword;
	}

	public void setPfxPassword(String pfxPassword) {
		this.pfxPassword = pfxPassword;
	}

	public String getCommonName() {
		return commonName;
	}

	public void setCommonName(String commonName) {
		this.commonName = commonName;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getCertType() {
		return certType;
	}

	public void setCertType(String certType) {
		this.certType = certType;
	}

	/**
	 * Passed to downloadPFXFile as a separate argument besides the whole subscriber.
	 */
	public String getCertClass() {
		return certClass;
	}

	public void setCertClass(String certClass) {
		this.certClass = certClass;
	}

	public String getCertClassInternalName() {
		return certClassInternalName;
	}

	public void setCertClassInternalName(String certClassInternalName) {
		this.certClassInternalName = certClassInternalName;
	}

	public String getSubscriberType() {
		return subscriberType;
	}

	public void setSubscriberType(String subscriberType) {
		this.subscriberType = subscriberType;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public void setOrgType(String orgType) {
		this.orgType = orgType;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setDob(String dob) {
		this.dob = dob;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setNationality(String nationality) {
		this.nationality = nationality;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public void setPincode(String pincode) {
		this.pincode = pincode;
	}

	public String getValidity() {
		return validity;
	}

	public void setValidity(String validity) {
		this.validity = validity;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
