// Stand-in for an outside API type: only what the identity bundle calls.
package com.ge.dspmicro.security.admin.api;

import java.util.Dictionary;

public interface ISecurityUtils {
    void bindConfigurationToBundle(String pid, String bundleLocation);

    /**
     * Moves a plain, non-empty property into its encrypted form; true when the configuration
     * was updated.
     */
    boolean encryptConfigPropertyWithStatus(String pid, String key);

    Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties);

    /** The decrypted value, or an empty array where there is none. */
    char[] getDecryptedConfigProperty(String pid, String key);

    /** Signs the data with SHA256withRSA and the device's enrolled key. */
    byte[] signWithDeviceKey(byte[] data);
}
