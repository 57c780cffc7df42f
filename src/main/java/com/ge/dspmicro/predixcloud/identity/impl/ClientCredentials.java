/*
 * Extends the shared credentials with a char-array client secret; Jackson ignores unknown JSON
 * properties when mapping it.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import java.util.Arrays;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Structure of the credentials stored in the credentials file. 
 * 
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientCredentials extends AbstractCredentials {
	/**
	 * Client secret
	 */
	private char[] clientSecret;

	public char[] getClientSecret() {
		return clientSecret;
	}

	public ClientCredentials setClientSecret(char[] clientSecret) {
		// Keeps a copy, not the caller's array; null input throws NullPointerException.
		this.clientSecret = clientSecret.length == 0 ? new char[]{} : Arrays.copyOf(clientSecret, clientSecret.length);
		return this;
	}
	
	
}
