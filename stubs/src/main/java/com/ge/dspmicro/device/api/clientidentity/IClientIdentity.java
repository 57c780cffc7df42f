// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

public interface IClientIdentity {
    boolean isEnrolled();

    AuthMode getAuthMode();

    void renewCertificateBased() throws PredixCloudIdentityException;
}
