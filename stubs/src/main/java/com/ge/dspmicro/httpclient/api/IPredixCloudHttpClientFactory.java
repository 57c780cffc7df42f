// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.httpclient.api;

public interface IPredixCloudHttpClientFactory {
    IHttpClient createPredixCloudHttpClient();

    void deleteHttpClient(IHttpClient client);
}
