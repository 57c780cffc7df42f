// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.clientidentity;

public enum AuthMode {
    CLIENT_CREDENTIALS, JWT
}
