package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Structure of the error body of a refused certificate enrollment or renewal: a code beside the
 * message.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorHandling extends CloudErrorResponse {
	/**
	 * Error code such as INVALID_CREDENTIALS or CSN_MISMATCH, reported ahead of the message.
	 */
	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
