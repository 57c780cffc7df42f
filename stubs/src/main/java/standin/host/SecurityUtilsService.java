// Stand-in for the host's security utilities: encrypted configuration properties over
// ConfigAdmin ("key.encrypted" holds the obfuscated value) and signing with the enrolled key.
package standin.host;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Collections;
import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;

@Component
public class SecurityUtilsService implements ISecurityUtils {
    private static final String ENCRYPTED = ".encrypted";

    private ConfigurationAdmin configAdmin;
    private ISecurityConfigAdmin securityConfigAdmin;

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Reference
    public void setSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdmin) {
        this.securityConfigAdmin = securityConfigAdmin;
    }

    @Override
    public void bindConfigurationToBundle(String pid, String bundleLocation) {
        try {
            configuration(pid).setBundleLocation(bundleLocation);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean encryptConfigPropertyWithStatus(String pid, String key) {
        try {
            Configuration configuration = configuration(pid);
            Dictionary<String, Object> properties = configuration.getProperties();
            Object plain = properties == null ? null : properties.get(key);
            if (plain == null || plain.toString().isEmpty()) {
                return false;
            }
            properties.put(key + ENCRYPTED, new String(SecurityAdminConfig.obfuscate(plain.toString().toCharArray())));
            properties.put(key, "");
            configuration.update(properties);
            return true;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Dictionary<String, Object> cloneConfigurationsProperties(Dictionary<String, Object> properties) {
        Dictionary<String, Object> copy = new Hashtable<>();
        for (String key : Collections.list(properties.keys())) {
            copy.put(key, properties.get(key));
        }
        return copy;
    }

    @Override
    public char[] getDecryptedConfigProperty(String pid, String key) {
        try {
            Dictionary<String, Object> properties = configuration(pid).getProperties();
            Object encrypted = properties == null ? null : properties.get(key + ENCRYPTED);
            return encrypted == null ? new char[0] : SecurityAdminConfig.elucidate(encrypted.toString().toCharArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public byte[] signWithDeviceKey(byte[] data) {
        try {
            String alias = securityConfigAdmin.getProperty(SecurityConfigAdminService.KEYSTORE + ".alias");
            PrivateKey key = (PrivateKey) SecurityConfigAdminService.loadKeystore(securityConfigAdmin).getKey(
                    alias == null ? "1" : alias,
                    SecurityConfigAdminService.password(securityConfigAdmin, SecurityConfigAdminService.KEYSTORE + ".aliasPassword"));
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(data);
            return signature.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private Configuration configuration(String pid) throws IOException {
        return configAdmin.getConfiguration(pid, null);
    }
}
