package com.ge.dspmicro.predixcloud.identity.impl;

/**
 * Thrown when the client identity service is asked for something its state cannot give, such as
 * the client id before enrollment.
 *
 */
public class ClientIdentityServiceException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so getters such as getClientId can throw it without declaring it.
	 */
	public ClientIdentityServiceException(String message) {
		super(message);
	}
}
