// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.security.admin.api;

import java.io.IOException;
import java.util.Map;

public interface ISecurityConfigAdmin {
    String getProperty(String key);

    void setProperties(Map<String, String> properties) throws IOException;
}
