package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Structure of the error body of a refused certificate enrollment or renewal.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorHandling {
	private String code;
	private String message;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
