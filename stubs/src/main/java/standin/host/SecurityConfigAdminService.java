// Stand-in for the host's security admin service: its settings are the ConfigAdmin PID
// com.ge.dspmicro.securityadmin; the default keystore is made empty when it is missing.
package standin.host;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Map;

import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;

import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;

@Component(name = SecurityConfigAdminService.PID, configurationPolicy = ConfigurationPolicy.require)
public class SecurityConfigAdminService implements ISecurityConfigAdmin {
    static final String PID = "com.ge.dspmicro.securityadmin";
    static final String KEYSTORE = PID + ".default.keystore";
    private static final String ROOT_FOLDER = System.getProperty("predix.data.dir", System.getProperty("user.dir"))
            + File.separator;

    private ConfigurationAdmin configAdmin;

    @Activate
    public void activate() throws Exception {
        File file = new File(ROOT_FOLDER + getProperty(KEYSTORE + ".path"));
        if (!file.exists()) {
            file.getAbsoluteFile().getParentFile().mkdirs();
            KeyStore keystore = KeyStore.getInstance(getProperty(KEYSTORE + ".type"));
            keystore.load(null, null);
            try (OutputStream out = new FileOutputStream(file)) {
                keystore.store(out, password(this, KEYSTORE + ".password"));
            }
        }
    }

    /** Settings are read on each call, so a change needs no restart. */
    @Modified
    public void modified() {
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configAdmin) {
        this.configAdmin = configAdmin;
    }

    @Override
    public String getProperty(String key) {
        Object value = properties(configuration()).get(key);
        return value == null ? null : value.toString();
    }

    @Override
    public void setProperties(Map<String, String> properties) throws IOException {
        Configuration configuration = configuration();
        Dictionary<String, Object> current = properties(configuration);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            current.put(property.getKey(), property.getValue());
        }
        configuration.update(current);
    }

    /** The plain password, read from "key.encrypted" when passwords.encrypt is on. */
    static char[] password(ISecurityConfigAdmin admin, String key) {
        if (Boolean.parseBoolean(admin.getProperty(PID + ".passwords.encrypt"))) {
            String encrypted = admin.getProperty(key + ".encrypted");
            return encrypted == null ? null : SecurityAdminConfig.elucidate(encrypted.toCharArray());
        }
        String plain = admin.getProperty(key);
        return plain == null ? null : plain.toCharArray();
    }

    static KeyStore loadKeystore(ISecurityConfigAdmin admin) throws Exception {
        KeyStore keystore = KeyStore.getInstance(admin.getProperty(KEYSTORE + ".type"));
        try (InputStream in = new FileInputStream(ROOT_FOLDER + admin.getProperty(KEYSTORE + ".path"))) {
            keystore.load(in, password(admin, KEYSTORE + ".password"));
        }
        return keystore;
    }

    private Configuration configuration() {
        try {
            return configAdmin.getConfiguration(PID, null);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Dictionary<String, Object> properties(Configuration configuration) {
        Dictionary<String, Object> properties = configuration.getProperties();
        return properties == null ? new Hashtable<String, Object>() : properties;
    }
}
