package com.ge.dspmicro.predixcloud.identity.impl;

/**
 * Structure of response from the Certificate Renewal call.
 * 
 *
 */
public class CertificateRenewResponse {
	/**
	 * Certificate and csn are kept as the plain strings received, with no parsing or checking.
	 */
	private String cert;
	private String csn;
	
	public String getCert() {
		return cert;
	}
	public void setCert(String cert) {
		this.cert = cert;
	}
	public String getCsn() {
		return csn;
	}
	public void setCsn(String csn) {
		this.csn = csn;
	}
	
	
}
