// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.enrollinfo;

public interface ICertificateEnrollParameters {
    String getEdgeManagerURL();

    String getSerialNumber();

    String getSharedSecret();
}
