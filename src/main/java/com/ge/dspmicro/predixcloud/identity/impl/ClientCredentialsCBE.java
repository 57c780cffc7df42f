package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Structure of the credentials from the cloud bootstrap end-point. 
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCredentialsCBE extends AbstractCredentials {
	/**
	 * Certificate
	 */
	private String cert;
	
	/**
	 * UAA Url
	 */
	private String uaaUrl;
	
	/**
	 * Tenant ID
	 */
	private String tenant_id;
	
	/**
	 * getters & setters
	 */
	public String getCert() {
		// Certificate from the cloud bootstrap end-point, kept as the string received.
		return cert;
	}

	public void setCert(String cert) {
		this.cert = cert;
	}
	
	public String getUaaUrl() {
		return uaaUrl;
	}

	public void setUaaUrl(String uaaUrl) {
		this.uaaUrl = uaaUrl;
	}
	
	/**
	 * The accessor names keep the underscore of the field tenant_id, so a JSON "tenant_id"
	 * property maps onto it; unknown properties are ignored by the class annotation.
	 */
	public String getTenant_id() {
		return tenant_id;
	}

	public void setTenant_id(String tenant_id) {
		this.tenant_id = tenant_id;
	}
	

}
