package com.ge.dspmicro.predixcloud.identity.impl;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Structure of the error body of a refused enrollment.
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CloudErrorResponse {
	/**
	 * The class annotation skips any other field of the body, so only message is kept.
	 */
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
