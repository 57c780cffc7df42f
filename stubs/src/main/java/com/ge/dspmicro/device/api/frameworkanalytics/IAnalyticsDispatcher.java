// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.device.api.frameworkanalytics;

public interface IAnalyticsDispatcher {
    String ANALYTICS_CAPABILITY_KEY = "analytics";
}
