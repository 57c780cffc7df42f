// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

public class PredixCloudIdentityException extends Exception {
    private static final long serialVersionUID = 1L;

    public PredixCloudIdentityException(String message) {
        super(message);
    }

    public PredixCloudIdentityException(String message, Throwable cause) {
        super(message, cause);
    }
}
