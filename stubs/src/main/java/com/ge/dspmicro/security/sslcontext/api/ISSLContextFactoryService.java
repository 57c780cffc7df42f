// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.security.sslcontext.api;

import javax.net.ssl.SSLContext;

public interface ISSLContextFactoryService {
    SSLContext createClientSSLContext();
}
