/*
 * Holds the credential fields that the subclasses share, each behind a plain getter and setter.
 * Values are stored as given with no checks, so null is accepted for any field. Only setClientId
 * returns this so calls can be chained; every other setter returns void, so a chain must end at a
 * void setter.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

/**
 * Structure of the credentials stored in the credentials file. 
 * 
 *
 */
public abstract class AbstractCredentials {
	/**
	 * Bootstrap information
	 */
	private String bootstrapInfo;

	/**
	 * Client Id
	 */
	private String clientId;
	/**
	 * Unique identifier of a device
	 */
	private String deviceUUID;

	/**
	 * Repository URL
	 */
	private String repositoryUrl;

	/**
	 * Verification URL
	 */
	private String verificationUrl;
	
	/**
	 * License key
	 */
	private byte[] licenseKey;
	
	public String getBootstrapInfo() {
		return bootstrapInfo;
	}

	public void setBootstrapInfo(String bootstrapInfo) {
		this.bootstrapInfo = bootstrapInfo;
	}
	public String getClientId() {
		return clientId;
	}

	/**
	 * Returns this typed as AbstractCredentials, so a chained subclass setter needs a cast.
	 */
	public AbstractCredentials setClientId(String clientId) {
		this.clientId = clientId;
		return this;
	}

	public String getDeviceUUID() {
		return deviceUUID;
	}

	public void setDeviceUUID(String deviceUUID) {
		this.deviceUUID = deviceUUID;
	}

	public String getRepositoryUrl() {
		return repositoryUrl;
	}

	public void setRepositoryUrl(String repositoryUrl) {
		this.repositoryUrl = repositoryUrl;
	}

	public String getVerificationUrl() {
		return verificationUrl;
	}

	public void setVerificationUrl(String verificationUrl) {
		this.verificationUrl = verificationUrl;
	}

	public byte[] getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Keeps the caller's array itself rather than a copy, so later changes to it show through
	 * getLicenseKey.
	 */
	public void setLicenseKey(byte[] licenseKey) {
		this.licenseKey = licenseKey;
	}


}
