// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.httpclient.api;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public interface IHttpClient {
    HttpResponseWrapper sendRequest(HttpUriRequest request) throws IOException, InterruptedException;
}
