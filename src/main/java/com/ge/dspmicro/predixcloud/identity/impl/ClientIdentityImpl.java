/*
 * Manages this device's identity with a cloud enrollment service as an OSGi component whose
 * settings live in Configuration Admin under SERVICE_PID. Each activate or modified pass reloads
 * that configuration, validates the device id and MAC, resolves the URLs, and derives the enrolled
 * flag from a non-empty client id, posting ENROLLED, UNENROLLED or READY_TO_ENROLL_CERT_BASED
 * events. There are two enrollment paths. enroll posts a form with a bearer token and stores the
 * returned client credentials. enrollCertificateBased generates an RSA key pair and CSR, posts
 * them as JSON with retries, and stores the issued chain in the default keystore. Results are
 * written back into the same configuration, and renewCertificateBased later re-signs the stored
 * key to get a fresh certificate, while callers read URLs, client id and secret or build
 * short-lived JWT bearer tokens from the stored values.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import aQute.bnd.annotation.component.Activate;
import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.ConfigurationPolicy;
import aQute.bnd.annotation.component.Deactivate;
import aQute.bnd.annotation.component.Modified;
import aQute.bnd.annotation.component.Reference;
import aQute.bnd.annotation.metatype.Meta;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.device.api.clientidentity.Utils;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;
import com.ge.dspmicro.device.api.frameworkanalytics.IAnalyticsDispatcher;
import com.ge.dspmicro.device.api.frameworkcomm.ICommandDispatcher;
import com.ge.dspmicro.device.api.frameworkpkg.IPackageDispatcher;
import com.ge.dspmicro.httpclient.api.HttpResponseWrapper;
import com.ge.dspmicro.httpclient.api.IHttpClient;
import com.ge.dspmicro.httpclient.api.IPredixCloudHttpClientFactory;
import com.ge.dspmicro.predixcloud.identity.util.ClientIdentityResources;
import com.ge.dspmicro.predixcloud.identity.util.JwtTokenBuilder;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtil;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtilException;
import com.ge.dspmicro.security.admin.api.ISecurityConfigAdmin;
import com.ge.dspmicro.security.admin.api.ISecurityUtils;
import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.ge.dspmicro.security.metatype.MetaConfigurable;
import com.ge.dspmicro.security.sslcontext.api.ISSLContextFactoryService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.osgi.services.HttpClientBuilderFactory;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Configuration is required, so the component activates only once a configuration exists for
 * SERVICE_PID. Being immediate, it activates as soon as that configuration and its mandatory
 * references are available, not on first use.
 */
@Component(
        name = ClientIdentityImpl.SERVICE_PID,
        immediate = true,
        designate = ClientIdentityImpl.Config.class,
        configurationPolicy = ConfigurationPolicy.require,
        provide = {IClientIdentity.class})
public class ClientIdentityImpl implements IClientIdentity {
    // Alias for the first enrolled key entry. addKeystoreEntries falls back to it when the
    // security config names no numeric previous alias, and the renew path uses it when no alias is
    // configured at all.
    static final String ENROLLED_CERT_ALIAS = "1";
    public static final String SERVICE_PID = "com.ge.dspmicro.predixcloud.identity";

    private static String PROSYST_KEY_FILE = "domain.crp";
    // License key file path, built once at class load from the mbs.domain.base system property and
    // PROSYST_KEY_FILE. updateLicenseKey writes here and keeps the previous file at
    // OLD_KEY_FILE_LOCATION.
    private static String KEY_FILE_LOCATION =
            System.getProperty("mbs.domain.base") + File.separatorChar + PROSYST_KEY_FILE;

    private static String OLD_KEY_FILE_LOCATION = KEY_FILE_LOCATION + ".old";

    // Five two-character hex groups, each optionally followed by a dash or colon, then a final
    // group. Each separator is optional on its own, so mixed forms such as aa-bb:ccddeeff also
    // match; validateMACAddress compiles the pattern case-insensitively.
    private static final String MAC_ADDRESS_REGEX = "^([a-f0-9]{2}(-|:)?){5}[a-f0-9]{2}$";
    private static final String KEY_ALG = "RSA";
    private static final String CSR_ALG = "SHA256withRSA";
    private static final String CERTIFICATE_REQUEST_LABEL = "CERTIFICATE REQUEST";

    // Environment variable read by isDockerEnabled on every call; it is not cached.
    private static final String PREDIX_MACHINE_DOCKER_ENABLED_VAR = "PREDIX_MACHINE_DOCKER_ENABLED";

    // keys for payload elements
    private static final String CSR_ENROLL_PAYLOAD = "csr";
    // These keys name fields in the JSON body of the certificate enroll request. The renew keys
    // below are spelled differently (deviceId against deviceid, macAddr against mac), so the two
    // sets must not be swapped.
    private static final String DEVICEID_ENROLL_PAYLOAD = "deviceId";
    private static final String MACADDR_ENROLL_PAYLOAD = "macAddr";
    private static final String SERIALNO_ENROLL_PAYLOAD = "serialNo";
    private static final String SECRET_ENROLL_PAYLOAD = "sharedSecret";
    private static final String TENANTID_ENROLL_PAYLOAD = "tenantId";
    private static final String CSN_RENEW_PAYLOAD = "csn";
    private static final String CSR_RENEW_PAYLOAD = "csr";
    private static final String DEVICEID_RENEW_PAYLOAD = "deviceid";
    private static final String MACADDR_RENEW_PAYLOAD = "mac";
    private static final String SERIALNO_RENEW_PAYLOAD = "serialno";
    private static final String TENANTID_RENEW_PAYLOAD = "tenantId";
    static final String DOCKER_ENABLED_PAYLOAD = "dockerEnabled";
    public static final String CAPABILITY_PAYLOAD = "capability";

    private static final String PROSYST_VERSION_PROPERTY_KEY = "mbs.product.version";
    // Read once at class load and null when the property is unset; the value is still put into
    // both enroll payloads under PROSYST_VERSION_PAYLOAD.
    private static final String PROSYST_VERSION = System.getProperty(PROSYST_VERSION_PROPERTY_KEY);
    private static final String PROSYST_VERSION_PAYLOAD = "prosystVersion";
    private static final ObjectMapper _mapper = new ObjectMapper();

    // endpoint uri
    private static final String OAUTH_TOKEN_ENDPOINT = "/oauth/token";
    private static final String OAUTH_AUTHORIZE_ENDPOINT = "/oauth/authorize";
    private static final String ENROLL_ENDPOINT = "/svc/device/v2/enroll";

    private static Logger _logger = LoggerFactory.getLogger(ClientIdentityImpl.class);

    private static final ClientIdentityResources _resources = ClientIdentityResources.getInstance();

    private static final String JWT_TENANT_ID_CLAIM = "tenant_id";
    // Allows three to sixty-four characters: a lowercase letter or digit first, then lowercase
    // letters, digits, underscores or dashes. modified checks the lowercased id, so Device-01
    // passes as device-01, while dev.01 or a two-character id is rejected.
    private static final String DEVICE_ID_REGEX = "^[a-z0-9][a-z0-9_-]{2,62}$";

    private static final String DEVICE_ID_KEY = "deviceId";

    // authentication mode
    public static final String AUTH_MODE = "com.ge.dspmicro.predixcloud.identity.oauth.authmode";
    // authorize URL and token authentication/authorization URL
    public static final String AUTHORIZE_URL = "com.ge.dspmicro.predixcloud.identity.oauth.authorize.url";
    // These property ids double as the metatype ids in Config and as the keys that the enrollment
    // paths write back into the configuration.
    public static final String ENROLL_URL = "com.ge.dspmicro.predixcloud.identity.uaa.enroll.url";
    public static final String TOKEN_URL = "com.ge.dspmicro.predixcloud.identity.uaa.token.url";
    // device ID and mac of the device from the predix cloud
    public static final String DEVICE_ID = "com.ge.dspmicro.predixcloud.identity.deviceid";
    public static final String DEVICE_UUID = "com.ge.dspmicro.predixcloud.identity.deviceuuid";
    public static final String TENANT_ID = "com.ge.dspmicro.predixcloud.identity.tenantid";
    public static final String MAC_ADDRESS = "com.ge.dspmicro.predixcloud.identity.mac";
    // shared secret of the device from the predix cloud
    public static final String SHARED_SECRET = "com.ge.dspmicro.predixcloud.identity.enroll.sharedSecret";
    // shared secret of the device from the predix cloud told to us is already encrypted
    public static final String SHARED_SECRET_ENCRYPTED = "com.ge.dspmicro.predixcloud.identity.enroll.sharedSecret.encrypted";
    // client ID from the predix cloud
    public static final String CLIENT_ID = "com.ge.dspmicro.predixcloud.identity.uaa.clientid";
    // client secret from predix cloud
    public static final String CLIENT_SECRET = "com.ge.dspmicro.predixcloud.identity.uaa.clientsecret";
    // cloud upload uri from predix cloud
    public static final String UPLOAD_URL = "com.ge.dspmicro.predixcloud.identity.cloud.upload.url";
    // yeti signature server uri from predix cloud
    public static final String SIGNATURE_URL = "com.ge.dspmicro.predixcloud.identity.yeti.signature.url";

    // Base directory for the keystore paths read from the security config: predix.data.dir when
    // set, otherwise the working directory, always followed by a separator.
    private static final String ROOT_FOLDER = (System.getProperty("predix.data.dir") == null ? System
            .getProperty("user.dir") : System.getProperty("predix.data.dir")) + File.separator;

    // how many seconds our JWTs will be valid for
    private static final long DEFAULT_EXP_SECONDS = 300L;

    private ISecurityUtils securityUtils;
    private Config config;
    private URL tokenAuthURL;
    private URL enrollURL;
    private URL cloudUploadURL;
    private URL yetiSignatureURL;
    private HttpClient httpClient;
    private ConfigurationAdmin configAdmin;
    private HttpClientBuilderFactory clientBuilderFactory;
    // Derived in modified from whether a client id is configured. checkEnrolledState, getCloudURI
    // and the renew path all test it, and it changes only through setEnrolledTrue and
    // setEnrolledFalse, so each transition posts exactly one event.
    private boolean enrolled = false;
    private EventAdmin eventAdmin;
    // Client SSL context created when the factory reference binds. createHttpClient reads it in
    // activate, so the reference must be bound before then.
    private SSLContext sslContext;
    private JwtTokenBuilder tokenBuilder;
    // Latest bound enrollment parameter service. With multiple cardinality, each bind overwrites
    // the field and any unbind sets it to null.
    private ICertificateEnrollParameters certificateEnrollmentParams;

    private String macAddress;

    // Backoff settings for fetchCBECredentials. sleepInterval, in milliseconds, is recomputed from
    // retryCount and the sleepMultiplier, which is given in seconds.
    private static final int MAX_RETRIES = 3;
    private int sleepMultiplier = 60;
    // Kept as fields but reset at the start of each fetchCBECredentials call, so attempts from an
    // earlier enrollment do not carry over.
    private int retryCount = 0;
    private long sleepInterval = sleepMultiplier * 1000L;

    private ISecurityConfigAdmin securityConfigAdmin;

    // True between activate and deactivate. attemptSetCertEnrollmentParams does nothing while this
    // is false, so parameters bound before activation are applied by the call at the end of
    // activate.
    private boolean active = false;

    private IPredixCloudHttpClientFactory predixCloudHttpClientFactory;
    // Client for the renewal call, created when the optional factory binds and deleted on unbind.
    // While it is null, renewCertificateBased refuses with IllegalStateException.
    private IHttpClient predixCloudHttpClient;

    // modified must run first, because it loads the configuration and URLs that the rest of the
    // component reads. The HTTP client needs clientBuilderFactory and sslContext, which the
    // mandatory references supply before activation. active is raised only after setup, so the
    // final attemptSetCertEnrollmentParams call can write parameters that arrived early.
    @Activate
    public void activate(ComponentContext ctx) throws ConfigurationException {
        // initialize the service with the configuration
        modified(ctx);

        // setup http client
        httpClient = createHttpClient();

        tokenBuilder = new JwtTokenBuilder(securityUtils);

        // Binds the SERVICE_PID configuration to this bundle's location through the security
        // utility.
        securityUtils.bindConfigurationToBundle(SERVICE_PID,
                ctx.getBundleContext().getBundle().getLocation());

        if (_logger.isDebugEnabled()) {
            _logger.debug("Service Started");
        }

        active = true;

        attemptSetCertEnrollmentParams();
    }

    @Modified
    public void modified(ComponentContext ctx) throws ConfigurationException {
        // When this call reports true for the client secret, or the next one for the shared
        // secret, the pass ends early. Config, URLs and the enrolled state then keep their earlier
        // values.
        if (securityUtils.encryptConfigPropertyWithStatus(SERVICE_PID, CLIENT_SECRET)) {
            return;
        }

        if (securityUtils.encryptConfigPropertyWithStatus(SERVICE_PID, SHARED_SECRET)) {
            return;

        }
        // load the current configuration
        try {
            // The component context's properties are not used here; the configuration is read
            // fresh from Configuration Admin and wrapped in the Config interface.
            Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = identityConfig.getProperties();
            config = (Config) MetaConfigurable.createConfigurable(Config.class, props, true);
        } catch (IOException e) {
            // Any IOException while reading the configuration is reported against ENROLL_URL with
            // the malformed-url message.
            throw new ConfigurationException(ENROLL_URL,
                _resources.getString("ClientEnrollmentImpl.malformed_url"));
        }

        // An empty device id is accepted here and only blocks auto-enrollment later. A non-empty
        // one must match DEVICE_ID_REGEX after lowercasing.
        String deviceId = getDeviceId();

        // validation steps
        if (deviceId != null && !deviceId.isEmpty()
                && !Pattern.matches(DEVICE_ID_REGEX, deviceId)) {
            throw new ConfigurationException(DEVICE_ID,
                _resources.getString("ClientEnrollmentImpl.invalid_device_id_format", deviceId));
        }

        // Each URL may be blank, which gives null. A non-blank value that does not parse as a URL
        // throws ConfigurationException naming its own property.
        tokenAuthURL = sanitizeUrl(config.getTokenAuthUrl(), TOKEN_URL);
        enrollURL = sanitizeUrl(config.getEnrollUrl(), ENROLL_URL);
        cloudUploadURL = sanitizeUrl(config.getCloudUploadURL(), UPLOAD_URL);
        yetiSignatureURL = sanitizeUrl(config.getYetiSignatureURL(), SIGNATURE_URL);

        // Must run after enrollURL is resolved, because the tenant id is taken from its host. A
        // true result means the config was just rewritten, which suppresses the ready-to-enroll
        // event in this pass.
        boolean ownConfigsSet = setSelfConfigs();

        // A non-empty client id is the only mark of enrollment; both the OAuth and the certificate
        // path write one to the config.
        if (config.getClientId() != null && !config.getClientId().isEmpty()) {
            setEnrolledTrue();
        } else {
            setEnrolledFalse();
        }

        // The ready event is posted only when device id, MAC and enroll URL are all set, no client
        // id exists yet, and setSelfConfigs changed nothing. It is posted asynchronously with no
        // properties.
        if (autoEnrollParamsDefined() && !enrolled && !ownConfigsSet) {
            Event readyToEnrollEvent =
                    new Event("com/ge/dspmicro/device/ClientIdentity/READY_TO_ENROLL_CERT_BASED",
                            Collections.emptyMap());
            eventAdmin.postEvent(readyToEnrollEvent);
        }
    }

    private URL sanitizeUrl(String url, String configProperty) throws ConfigurationException {
        try {
            if ((url == null) || (url.trim().isEmpty())) {
                return null;
            }
            return new URL(url.trim());
        } catch (Exception e) {
            throw new ConfigurationException(configProperty,
                _resources.getString("ClientEnrollmentImpl.malformed_url"));
        }
    }

    /*
     * checks config for macaddress and tenantID returns true if config did update so that it won't
     * trigger an auto-enroll
     */
    private boolean setSelfConfigs() throws ConfigurationException {
        // Works on a clone of the stored properties, so nothing is written unless a value actually
        // changed, and update is called at most once per pass.
        boolean configsUpdated = false;
        try {
            // get current prop map
            Configuration clientIdentityConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(
                    clientIdentityConfig.getProperties());

            // set MAC address if none set
            String macAddressStr = config.getMacAddress();
            if (macAddressStr == null || macAddressStr.isEmpty()) {
                // With no MAC configured, the device's own address is stored in the config. The
                // macAddress field is left unchanged in this pass.
                props.put(MAC_ADDRESS, Utils.getDeviceMACAddress());
                configsUpdated = true;
            } else {
                // if its been set in config already, validate it
                if (!validateMACAddress(macAddressStr)) {
                    // A malformed configured MAC rejects the whole configuration. A valid one is
                    // stored in the field without separators and in lower case, so
                    // AA:BB:CC:DD:EE:FF becomes aabbccddeeff.
                    throw new ConfigurationException(MAC_ADDRESS,
                        _resources.getString("ClientIdentityImpl.invalid_mac_format",
                                config.getMacAddress()));
                }
                // copy into variable
                this.macAddress = macAddressStr.replace("-", "").replace(":", "").toLowerCase();
            }

            // if the enroll url is set, pull tenant ID from it
            if (enrollURL != null
                    && (config.getTenantId() == null || config.getTenantId().length() == 0)) {
                // The tenant id is filled in only when none is configured, using the first host
                // label of the enroll URL.
                String tenantId = parseTenantSubdomain(enrollURL);
                if (tenantId != null && !tenantId.equals(config.getTenantId())) {
                    props.put(TENANT_ID, tenantId);
                    configsUpdated = true;
                }
            }
            if (configsUpdated) {
                clientIdentityConfig.update(props);
            }
            return configsUpdated;
        } catch (IOException ee) {
            // A configuration read or write failure is logged and treated as "no change", so
            // modified can still go on to the ready-to-enroll check.
            _logger.error(_resources.getString("ClientEnrollmentImpl.update_config_error"), ee);
            return false;
        }
    }

    static String parseTenantSubdomain(URL enrollmentURL) {
        String host = enrollmentURL.getHost();
        // Takes the host up to its first dot. A host with no dot has no tenant subdomain.
        int dot = host.indexOf('.');
        return (dot < 0) ? null : host.substring(0, dot);
    }

    /* Accepts mac address formatted as xx-xx-xx-xx-xx-xx, xx:xx:xx:xx:xx:xx, xxxxxxxxxxxx */
    private boolean validateMACAddress(String macAddressStr) {
        // Null or empty input is rejected before the pattern is compiled; the pattern is compiled
        // again on every call.
        if (macAddressStr == null || macAddressStr.isEmpty()) {
            return false;
        }
        Pattern macRegex = Pattern.compile(MAC_ADDRESS_REGEX, Pattern.CASE_INSENSITIVE);
        Matcher macMatcher = macRegex.matcher(macAddressStr);

        return macMatcher.matches();
    }

    // Posts ENROLLED only on a false-to-true transition, carrying the current auth mode under
    // authMode. Later modified passes that still see a client id post nothing more.
    private void setEnrolledTrue() {
        if (!enrolled) {
            enrolled = true;
            Map<String, Object> props = new HashMap<>();
            props.put("authMode", getAuthMode());
            Event enrolledEvent = new Event("com/ge/dspmicro/device/ClientIdentity/ENROLLED", props);
            eventAdmin.postEvent(enrolledEvent);
        }
    }

    // Mirrors setEnrolledTrue: UNENROLLED is posted only when the flag actually drops, for example
    // after the client id is cleared from the config.
    private void setEnrolledFalse() {
        if (enrolled) {
            enrolled = false;
            Event unenrolledEvent = new Event("com/ge/dspmicro/device/ClientIdentity/UNENROLLED",
                    Collections.emptyMap());
            eventAdmin.postEvent(unenrolledEvent);
        }
    }

    @Deactivate
    public void deactivate(ComponentContext ctx) {
        // Once the builder is dropped, constructJWTBearerToken cannot work until a later activate
        // creates a new one.
        tokenBuilder = null;

        if (_logger.isDebugEnabled()) {
            _logger.debug("Service Stopped");
        }

        active = false;
    }

    @Reference
    public void setSecurityUtils(ISecurityUtils utils) {
        securityUtils = utils;
    }

    @Reference
    public void setConfigAdmin(ConfigurationAdmin configurationAdmin) {
        configAdmin = configurationAdmin;
    }

    @Reference
    public void setHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory) {
        this.clientBuilderFactory = clientBuilderFactory;
    }

    public void unsetHttpClientBuilderFactory(HttpClientBuilderFactory clientBuilderFactory_notUsed) {
        this.clientBuilderFactory = null;

    }

    @Reference
    public void setEventAdmin(EventAdmin eventAdminService) {
        this.eventAdmin = eventAdminService;
    }

    public void unsetEventAdmin(EventAdmin eventAdminService) {
        this.eventAdmin = null;
    }

    @Reference
    public void setSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdminService) {
        this.securityConfigAdmin = securityConfigAdminService;
    }

    public void unsetSecurityConfigAdmin(ISecurityConfigAdmin securityConfigAdminService) {
        this.securityConfigAdmin = null;
    }

    @Reference
    public void setSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
        // The context is created once, at bind time, and reused by createHttpClient.
        this.sslContext = sslCtxFactory.createClientSSLContext();
    }

    public void unsetSslContextFactory(ISSLContextFactoryService sslCtxFactory) {
        this.sslContext = null;
    }

    @Reference(type = '*')
    public void setCertificateEnrollmentParameters(ICertificateEnrollParameters enrollParams) {
        // Runs for every bound service, and the newest one replaces the field. Its values go into
        // the config only while the device is not enrolled; once enrolled, they are logged as
        // unneeded.
        this.certificateEnrollmentParams = enrollParams;
        if (!isEnrolled()) {
            attemptSetCertEnrollmentParams();
        } else {
            _logger.info(_resources
                    .getString("ClientIdentityimpl.already_enrolled_parameters_uneeded"));
        }
    }

    // Blanks the enroll URL, device id and both shared secret keys after a failed certificate
    // enrollment. autoEnrollParamsDefined then turns false, so no new ready event follows until
    // the parameters are written again. Read or write failures here are only logged.
    private void clearCertEnrollmentParams() {
        try {
            // get current prop map
            Configuration clientIdentityConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(
                    clientIdentityConfig.getProperties());

            props.put(ENROLL_URL, "");
            props.put(DEVICE_ID, "");
            props.put(SHARED_SECRET, "");
            props.put(SHARED_SECRET_ENCRYPTED, "");

            clientIdentityConfig.update(props);
        } catch (IOException e) {
            _logger.error(_resources.getString("ClientIdentityImpl.error_reading_config"), e);
        }
    }

    private void attemptSetCertEnrollmentParams() {
        // Copies the bound parameters into the identity config, and only while active. A value is
        // written only if it is non-empty and differs from what is stored, and update runs only
        // when something changed.
        if (active && certificateEnrollmentParams != null) {
            try {
                boolean dirty = false;
                // get current prop map
                Configuration clientIdentityConfig = configAdmin.getConfiguration(SERVICE_PID);
                Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(
                        clientIdentityConfig.getProperties());

                if (certificateEnrollmentParams.getEdgeManagerURL() != null
                        && !certificateEnrollmentParams.getEdgeManagerURL().isEmpty()) {
                    String value =
                            certificateEnrollmentParams.getEdgeManagerURL() + ENROLL_ENDPOINT;
                    if (!value.equals(props.get(ENROLL_URL))) {
                        dirty = true;
                        props.put(ENROLL_URL, value);
                    }
                }

                if (certificateEnrollmentParams.getSerialNumber() != null
                        && !certificateEnrollmentParams.getSerialNumber().isEmpty()) {
                    // The parameter's serial number becomes the configured device id.
                    String value = certificateEnrollmentParams.getSerialNumber();
                    if (!value.equals(props.get(DEVICE_ID))) {
                        dirty = true;
                        props.put(DEVICE_ID, value);
                    }
                }

                if (certificateEnrollmentParams.getSharedSecret() != null
                        && !certificateEnrollmentParams.getSharedSecret().isEmpty()) {
                    String value = certificateEnrollmentParams.getSharedSecret();
                    // The secret counts as changed only if it differs from both the stored raw
                    // value and its decrypted form. A secret already stored encrypted is therefore
                    // not rewritten on every bind.
                    if (!value.equals(props.get(SHARED_SECRET))
                            && !value.equals(new String(
                                    securityUtils.getDecryptedConfigProperty(SERVICE_PID,
                                            SHARED_SECRET)))) {
                        dirty = true;
                        props.put(SHARED_SECRET, value);
                    }
                }

                if (dirty) {
                    clientIdentityConfig.update(props);
                }
            } catch (IOException e) {
                _logger.error(_resources.getString("ClientIdentityImpl.error_reading_config"), e);
            }
        }
    }

    public void unsetCertificateEnrollmentParameters(ICertificateEnrollParameters enrollParams) {
        this.certificateEnrollmentParams = null;
    }

    @Reference(type = '?')
    public void setPredixCloudHttpClient(IPredixCloudHttpClientFactory service)
            throws ConfigurationException {
        predixCloudHttpClientFactory = service;
        // The client is created at bind time. On unbind it is handed back to the same factory for
        // deletion before both fields are cleared.
        predixCloudHttpClient = predixCloudHttpClientFactory.createPredixCloudHttpClient();
    }

    public void unsetPredixCloudHttpClient(IPredixCloudHttpClientFactory service) {
        predixCloudHttpClientFactory.deleteHttpClient(predixCloudHttpClient);
        predixCloudHttpClient = null;
        predixCloudHttpClientFactory = null;
    }

    // OAuth enrollment: the caller supplies a bearer token, the form parameters and baseUaaUri,
    // and the results go to the config and the cached URL fields. The enrolled flag is not set
    // here; it follows from the client id once modified sees the new config. Any failure posts
    // ENROLLMENT_FAILED and is rethrown unchanged, and unlike the certificate path the enrollment
    // parameters are not cleared.
    public void enroll(String accessToken, Map<String, String> enrollParams, URI baseUaaUri,
            URL newEnrollUrl) throws PredixCloudIdentityException {
        try {

            // Create capability map define a Dispatcher to the map
            Map<String, String> capabilities = new HashMap<>();
            // add command capability
            capabilities.put(ICommandDispatcher.COMMAND_CAPABILITY_KEY, "2.0.0");
            // add application capability
            capabilities.put(IPackageDispatcher.APPLICATION_CAPABILITY_KEY, "1.0.0");
            // add configuration capability
            capabilities.put(IPackageDispatcher.CONFIGURATION_CAPABILITY_KEY, "1.0.0");
            // add analytics capability
            capabilities.put(IAnalyticsDispatcher.ANALYTICS_CAPABILITY_KEY, "1.0.0");
            // add container capability if applicable
            if (isDockerEnabled()) {
                // The container capability is advertised only when the environment variable reads
                // true.
                capabilities.put(IPackageDispatcher.CONTAINER_CAPABILITY_KEY, "1.1.0");
            }
            // copy the request parameters and add our own
            Map<String, String> enrollParamsCopy = new HashMap<>(enrollParams);
            // add key/value pair to the map for the Docker environment variable
            enrollParamsCopy.put(DOCKER_ENABLED_PAYLOAD, Boolean.toString(isDockerEnabled()));
            // add Prosyst version number
            enrollParamsCopy.put(PROSYST_VERSION_PAYLOAD, PROSYST_VERSION);

            // write capability map as serialized string
            try {
                // The capability map is serialised to a JSON string and sent as a single form
                // value. If serialising fails, the capability entry is left out and enrollment
                // still goes ahead.
                enrollParamsCopy.put(CAPABILITY_PAYLOAD, _mapper.writeValueAsString(capabilities));
            } catch (IOException e1) {
                if (_logger.isDebugEnabled()) {
                    _logger.debug("Failed to write Capability map to enrollment request. Error: "
                            + e1.getMessage());
                }
            }
            if (_logger.isDebugEnabled()) {
                _logger.debug(_resources.getString("ClientIdentityImpl.enrolling-with-params",
                        PREDIX_MACHINE_DOCKER_ENABLED_VAR, Boolean.toString(isDockerEnabled()),
                        PROSYST_VERSION, capabilities));
            }

            // The copy, not the caller's map, is posted, so the caller's map is never modified.
            ClientCredentials creds = fetchCredentials(accessToken, enrollParamsCopy, newEnrollUrl);
            try {
                // Missing verification or repository URLs are stored as empty strings, and the
                // cached URL fields then keep their previous values.
                String yetiSignatureURLStr =
                        creds.getVerificationUrl() != null ? creds.getVerificationUrl() : "";
                String cloudUploadURLStr =
                        creds.getRepositoryUrl() != null ? creds.getRepositoryUrl() : "";

                Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
                Dictionary<String, Object> props = securityUtils.cloneConfigurationsProperties(
                        identityConfig.getProperties());
                props.put(TOKEN_URL, baseUaaUri.toString() + OAUTH_TOKEN_ENDPOINT);
                props.put(AUTHORIZE_URL, baseUaaUri.toString() + OAUTH_AUTHORIZE_ENDPOINT);
                props.put(ENROLL_URL, newEnrollUrl.toString());
                props.put(UPLOAD_URL, cloudUploadURLStr);
                props.put(SIGNATURE_URL, yetiSignatureURLStr);
                // The device id comes from the caller's deviceId parameter, not from the
                // configuration.
                props.put(DEVICE_ID, enrollParams.get(DEVICE_ID_KEY));
                props.put(DEVICE_UUID, creds.getDeviceUUID());
                props.put(CLIENT_ID, creds.getClientId());
                // The secret is written in plain form; the next modified pass hands CLIENT_SECRET
                // to encryptConfigPropertyWithStatus.
                props.put(CLIENT_SECRET, new String(creds.getClientSecret()));
                identityConfig.update(props);
                // The cached fields are set directly, so the getters return the new URLs without
                // waiting for modified.
                tokenAuthURL = new URL(baseUaaUri.toString() + OAUTH_TOKEN_ENDPOINT);
                enrollURL = newEnrollUrl;
                if (!cloudUploadURLStr.isEmpty()) {
                    cloudUploadURL = new URL(cloudUploadURLStr);
                }
                if (!yetiSignatureURLStr.isEmpty()) {
                    yetiSignatureURL = new URL(yetiSignatureURLStr);
                }
            } catch (IOException e) {
                throw new PredixCloudIdentityException(
                        _resources.getString("ClientEnrollmentImpl.update_config_error"), e);
            }
            // The license is installed after the config is written, and a failure here is still
            // reported as an enrollment failure.
            updateLicenseKey(creds.getLicenseKey());
        } catch (PredixCloudIdentityException e) {
            sendEnrollFailedEvent();
            throw e;
        } catch (Exception e) {
            // Catches everything else, including runtime exceptions, so every failure posts the
            // same event before being rethrown.
            sendEnrollFailedEvent();
            throw e;
        }
        // Success is logged only when no exception escaped.
        _logger.info(_resources.getString("ClientIdentityImpl.enrollment_success.oauth",
                enrollParams.get(DEVICE_ID_KEY)));
    }

    // Null or empty keys are ignored. An existing license file is first moved to
    // OLD_KEY_FILE_LOCATION, replacing any earlier backup; then the parent directories are created
    // and the new bytes written. For example, with mbs.domain.base set to /opt/base,
    // /opt/base/domain.crp becomes /opt/base/domain.crp.old.
    private void updateLicenseKey(byte[] licenseKey) throws PredixCloudIdentityException {
        if ((null == licenseKey) || (licenseKey.length == 0)) {
            return;
        }
        try {
            Path keyFileDir = Paths.get(KEY_FILE_LOCATION);
            if (keyFileDir.toFile().exists()) {
                Path oldKeyDir = Paths.get(OLD_KEY_FILE_LOCATION);
                // Files.move without a replace option fails if the target exists, so any earlier
                // backup is deleted first, recursively in case it is a directory.
                deepDelete(oldKeyDir);
                Files.move(keyFileDir, oldKeyDir);
            }
            keyFileDir.toFile().getParentFile().mkdirs();
            Files.write(keyFileDir, licenseKey);
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        "A new license key was installed: " + keyFileDir);
            }
        } catch (IOException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.license_error"), e);
        }
    }

    // Deletes a file, or a directory after deleting its contents depth first. A missing path is a
    // no-op, and the delete results are not checked.
    private void deepDelete(Path p) {
        if (!p.toFile().exists()) {
            return;
        }
        if (p.toFile().isFile()) {
            p.toFile().delete();
            return;
        }
        for (String entry : p.toFile().list()) {
            deepDelete(p.resolve(entry));
        }
        p.toFile().delete();
    }

    // Certificate enrollment from stored values: the configured MAC, the lowercased device id, the
    // decrypted shared secret and the configured enroll URL. An unparsable enroll URL posts
    // ENROLLMENT_FAILED and throws without clearing the parameters.
    public void enrollCertificateBased() throws PredixCloudIdentityException {
        try {
            enrollCertificateBased(
                    config.getMacAddress(),
                    getDeviceId(),
                    securityUtils.getDecryptedConfigProperty(SERVICE_PID, SHARED_SECRET),
                    new URL(config.getEnrollUrl()));

        } catch (MalformedURLException e) {
            _logger.error(_resources.getString("ClientEnrollmentImpl.malformed_url"), e);
            sendEnrollFailedEvent();
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.malformed_url"));
        }
    }

    public void enrollCertificateBased(String macAddr, String deviceId, char[] sharedSecret,
            URL enrollmentURL) throws PredixCloudIdentityException {
        try {

            // The check reads the stored config, not the arguments: device id, MAC and enroll URL
            // must all be configured.
            if (!autoEnrollParamsDefined()) {
                throw new IllegalStateException("Not all fields are available, cannot enroll");
            }

            Map<String, String> certFields = getCsrDN(deviceId);

            KeyPair keyPair = null;
            String csr = null;

            // A fresh 2048-bit RSA pair and CSR are made on every call. The key only reaches the
            // keystore after the returned certificate is shown to match it.
            try {
                KeyPairGenerator keyGen = KeyPairGenerator.getInstance(KEY_ALG);
                keyGen.initialize(2048);
                keyPair = keyGen.generateKeyPair();
                csr = generateCSR(keyPair, certFields);
            } catch (NoSuchAlgorithmException | OperatorCreationException | IOException e) {
                throw new PredixCloudIdentityException(
                        _resources.getString("ClientEnrollmentImpl.generate_csr_error"));
            }

            // The device id is sent as both deviceId and serialNo. The tenant id comes from
            // config, possibly derived earlier from the enroll URL host.
            ClientCredentialsCBE creds =
                    fetchCBECredentials(csr, deviceId, macAddr, deviceId,
                            sharedSecret, config.getTenantId(), enrollmentURL);

            // The returned certificate is a base64 chain; its first entry must carry the generated
            // public key before anything is stored.
            Certificate[] certChain = decodeCertificateData(creds.getCert());

            validateReturnedContents(certChain[0], keyPair);

            // Order matters from here. First the key entry is stored and its new alias recorded.
            // writeSecurityAdminConfig then copies that alias and the passwords into the SSL
            // client settings. Next the identity config gains the client id that marks the device
            // enrolled, and the license comes last.
            addKeystoreEntries(certChain, keyPair.getPrivate());

            writeSecurityAdminConfig();

            updateConfigFiles(creds);

            updateLicenseKey(creds.getLicenseKey());

        } catch (PredixCloudIdentityException e) {
            // Any failure blanks the enrollment parameters and posts ENROLLMENT_FAILED. Steps that
            // already succeeded, such as a stored keystore entry, are not undone.
            clearCertEnrollmentParams();
            sendEnrollFailedEvent();
            throw e;
        } catch (Exception e) {
            clearCertEnrollmentParams();
            sendEnrollFailedEvent();
            throw e;
        }
    }

    // Posted asynchronously, with no properties, by both enrollment paths.
    private void sendEnrollFailedEvent() {
        if (_logger.isDebugEnabled()) {
            _logger.debug(_resources.getString("ClientIdentityImpl.enrollment_fail.publish_event"));
        }
        eventAdmin.postEvent(new Event("com/ge/dspmicro/device/ClientIdentity/ENROLLMENT_FAILED",
                Collections.emptyMap()));
    }

    // Subject fields for every CSR: the device id as the common name plus fixed organisational
    // values. Because a HashMap is used, generateCSR emits them in hash order, not in the order
    // they were put.
    private Map<String, String> getCsrDN(String deviceId) {
        Map<String, String> certFields = new HashMap<String, String>();

        certFields.put("CN", deviceId);
        // TODO: change OU?
        certFields.put("OU", "Digital");
        certFields.put("O", "GE");
        certFields.put("L", "San Ramon");
        certFields.put("ST", "CA");
        certFields.put("C", "US");
        return certFields;
    }

    // Compares the public keys with equals. Renewal uses it too, with the key pair already held in
    // the keystore.
    void validateReturnedContents(Certificate cert, KeyPair keypair)
            throws PredixCloudIdentityException {
        // validate return cert and keypair match
        if (!keypair.getPublic().equals(cert.getPublicKey())) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.pubkey_no_match"));
        }
    }

    // Decodes base64 text and parses every X.509 certificate in it, in stream order, so index 0 is
    // whatever the server sent first. A parse failure throws; a failure while closing the stream
    // is only logged.
    private Certificate[] decodeCertificateData(String cert) throws PredixCloudIdentityException {
        Certificate[] certChain = null;
        byte[] decodedCert = Base64.decodeBase64(cert);

        try (InputStream certIS = new ByteArrayInputStream(decodedCert)) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Collection<? extends Certificate> certificates = cf.generateCertificates(certIS);
            certChain = certificates.toArray(new Certificate[certificates.size()]);
        } catch (IOException e) {
            _logger.warn(_resources.getString("ClientEnrollmentImpl.error_closing_stream"), e);
        } catch (CertificateException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.error_generating_certificate", e));
        }
        return certChain;
    }

    // Renews the JWT-mode certificate by signing a new CSR with the key pair already stored, so
    // the key is reused and only the certificate changes. The preconditions are enrolled state,
    // JWT auth mode and a bound renewal HTTP client, checked in that order.
    @Override
    public void renewCertificateBased() throws PredixCloudIdentityException {

        if (!isEnrolled()) {
            if (_logger.isDebugEnabled()) {
                _logger.debug("Renewal attempted while device is not enrolled");
            }
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientIdentityImpl.cannot_renew_not_enrolled"));
        }

        if (isEnrolled() && config.getAuthMode() != AuthMode.JWT) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        "Cannot renew a certificate on a device not enrolled through certificate enrollment");
            }
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientIdentityImpl.cannot_renew_not_jwt"));
        }

        if (predixCloudHttpClient == null) {
            if (_logger.isDebugEnabled()) {
                _logger.debug(
                        "Service is in an invalid state. Device is enrolled but Predix Cloud HTTP Client is not available");
            }
            throw new IllegalStateException(
                    _resources.getString("ClientIdentityImpl.cannot_renew_http_client"));
        }

        HttpResponseWrapper response = null;

        // The keystore is loaded once here and used both to build the request and to read the key
        // pair when the response is processed.
        KeyStore ks = getDefaultKeystore();

        try {
            HttpPost renewPost = createRenewHttpRequest(ks);

            if (_logger.isDebugEnabled()) {
                _logger.debug("Sending certificate renewal request...");
            }
            // Sent through the renewal client, not httpClient, with no retry. The URI comes from
            // getCloudURI, so it targets the upload URL's host.
            response = predixCloudHttpClient.sendRequest(renewPost);

        } catch (IOException | OperatorCreationException | KeyStoreUtilException
                | InterruptedException | KeyStoreException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientIdentityImpl.error_during_renew"), e);
        }

        int statusCode = response.getStatusCode();
        if (_logger.isDebugEnabled()) {
            _logger.debug("Received status code " + statusCode + " from certificate renew");
        }

        // For 400 and 401 the body is parsed for a cloud error code and message.
        // badResponseCBEString always throws, so neither branch falls through. Any other non-200
        // status throws a generic renew error.
        if (statusCode == 400) {
            _logger.error(_resources.getString("ClientIdentityImpl.error_http_status", statusCode));
            badResponseCBEString(response.getContent());
        } else if (statusCode == 401) {
            _logger.error(_resources.getString("ClientIdentityImpl.error_http_status", statusCode));
            badResponseCBEString(response.getContent());
        } else if (statusCode != 200) {
            _logger.error(_resources.getString("ClientIdentityImpl.error_http_status", statusCode));
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientIdentityImpl.error_during_renew"));
        }

        String responseContent = response.getContent();
        processRenewResponseData(responseContent, ks);

        // Renewal posts ENROLLED again directly, without the authMode property that
        // setEnrolledTrue adds; the enrolled flag itself does not change.
        Event enrolledEvent =
                new Event("com/ge/dspmicro/device/ClientIdentity/ENROLLED", Collections.emptyMap());
        eventAdmin.postEvent(enrolledEvent);
    }

    // With passwords.encrypt set to true, the value comes from the key plus .encrypted and is
    // passed through SecurityAdminConfig.elucidate; otherwise the plain key is read. For example,
    // for the keystore password in encrypted mode, keystore.password.encrypted is read. Either
    // way, a missing property gives null.
    private char[] getOrDecryptPassWord(String keyForUnencryptedPasswd) {
        if (Boolean.parseBoolean(securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.passwords.encrypt"))) {
            String encryptedPass =
                    securityConfigAdmin.getProperty(keyForUnencryptedPasswd + ".encrypted");
            return (encryptedPass == null) ? null
                    : SecurityAdminConfig.elucidate(encryptedPass.toCharArray());
        } else {
            String plainPass = securityConfigAdmin.getProperty(keyForUnencryptedPasswd);
            return (plainPass == null) ? null : plainPass.toCharArray();
        }
    }

    // Uses the alias currently named in the security config, defaulting to 1, to fetch the stored
    // key pair and checks the new certificate's key against it. The chain then goes to
    // addKeystoreEntries under a fresh alias, and that method reloads the keystore from disk
    // instead of using ks.
    private void processRenewResponseData(String contents, KeyStore ks)
            throws PredixCloudIdentityException {
        try {
            CertificateRenewResponse contentsObj =
                    _mapper.readValue(contents, CertificateRenewResponse.class);
            String certBody = contentsObj.getCert();

            Certificate[] certs = decodeCertificateData(certBody);
            char[] newAliasPword = getOrDecryptPassWord(
                    "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword");
            String alias = securityConfigAdmin
                    .getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
            if (alias == null) {
                alias = ENROLLED_CERT_ALIAS;
            }
            KeyPair kp = KeyStoreUtil.getKeyPair(ks, alias, newAliasPword);
            validateReturnedContents(certs[0], kp);
            addKeystoreEntries(certs, kp.getPrivate());
        } catch (IOException | KeyStoreUtilException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientIdentityImpl.error_during_renew"), e);
        }
    }

    // Posts the renew payload as JSON to /svc/device/v1/certificate/renew on the cloud upload
    // host.
    private HttpPost createRenewHttpRequest(KeyStore ks) throws OperatorCreationException,
            KeyStoreUtilException, IOException, KeyStoreException {
        HttpPost renewPost =
                new HttpPost(getCloudURI("/svc/device/v1/certificate/renew"));
        Map<String, String> renewPayloadMap = createRenewPayload(ks);
        String renewPayload = _mapper.writeValueAsString(renewPayloadMap);
        StringEntity entity = new StringEntity(renewPayload, ContentType.APPLICATION_JSON);
        renewPost.setEntity(entity);
        return renewPost;
    }

    // The CSR is signed with the existing private key under the current alias. csn carries the
    // decimal serial number of that alias's certificate, which must be an X509Certificate. Device
    // id and serial number both use the configured device id as stored, without lowercasing.
    private Map<String, String> createRenewPayload(KeyStore ks)
            throws KeyStoreUtilException, OperatorCreationException, IOException, KeyStoreException {

        String alias = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
        if (alias == null) {
            alias = ENROLLED_CERT_ALIAS;
        }
        KeyPair kp = KeyStoreUtil.getKeyPair(ks, alias, getOrDecryptPassWord(
                "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword"));

        String csr = generateCSR(kp, getCsrDN(config.getDeviceId()));
        Map<String, String> renewParams = new HashMap<>();
        // The serial number of the certificate stored under the current alias.
        renewParams.put(CSN_RENEW_PAYLOAD,
                ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString());
        renewParams.put(CSR_RENEW_PAYLOAD, csr);
        renewParams.put(MACADDR_RENEW_PAYLOAD, config.getMacAddress());
        renewParams.put(TENANTID_RENEW_PAYLOAD, config.getTenantId());
        renewParams.put(DEVICEID_RENEW_PAYLOAD, config.getDeviceId());
        renewParams.put(SERIALNO_RENEW_PAYLOAD, config.getDeviceId());

        return renewParams;
    }

    // The path is ROOT_FOLDER plus the configured relative path; for example, predix.data.dir
    // /data and path security/keystore.jks give /data/security/keystore.jks. Type and password
    // also come from the security config.
    private KeyStore getDefaultKeystore() throws PredixCloudIdentityException {
        String keystorePath = ROOT_FOLDER
                + securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path");
        String keystoreType = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.type");
        char[] pword = getOrDecryptPassWord("com.ge.dspmicro.securityadmin.default.keystore.password");
        try {
            return KeyStoreUtil.loadKeyStore(keystorePath, keystoreType, pword);
        } catch (KeyStoreUtilException e1) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.keystore_error"), e1);
        }
    }

    // Loads the keystore from disk, adds the chain and key under a new alias, removes the previous
    // alias and saves the file. It then records the new alias and its password in the security
    // config; the new entry reuses the configured alias password.
    protected void addKeystoreEntries(Certificate[] certChain, PrivateKey privateKey)
            throws PredixCloudIdentityException {
        String newAlias = ENROLLED_CERT_ALIAS;
        char[] newAliasPword = getOrDecryptPassWord(
                "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword");

        String keystorePath = ROOT_FOLDER
                + securityConfigAdmin.getProperty("com.ge.dspmicro.securityadmin.default.keystore.path");
        String keystoreType = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.type");
        char[] pword = getOrDecryptPassWord("com.ge.dspmicro.securityadmin.default.keystore.password");
        KeyStore keystore;
        try {
            keystore = KeyStoreUtil.loadKeyStore(keystorePath, keystoreType, pword);

            // get previous alias, make sure we don't reuse it
            String lastAlias = securityConfigAdmin
                    .getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
            // The new alias is the previous numeric alias plus one, so 3 gives 4. With no previous
            // alias, or a non-numeric one, it stays 1.
            if (lastAlias != null) {
                try {
                    newAlias = "" + (Integer.valueOf(lastAlias) + 1);
                } catch (Exception e1) {
                    // non-numeric previous alias, keep the default alias
                }
            }

            // The entry is added before the old alias is deleted, and the new alias is computed to
            // differ from the old one, so the two never collide.
            KeyStoreUtil.addEntry(keystore, certChain, privateKey, newAlias, newAliasPword);

            // key material added, time to update the security config. Delete the old entry
            if (lastAlias != null) {
                keystore.deleteEntry(lastAlias);
            }

            KeyStoreUtil.persistKeyStore(keystore, keystorePath, pword);
            // store the new alias and its password in the security config
            Map<String, String> updateProps = new HashMap<>();
            updateProps.put("com.ge.dspmicro.securityadmin.default.keystore.alias",
                    newAlias);
            // The alias password is stored in the form the encrypt flag selects, with the other
            // key blanked, so getOrDecryptPassWord finds it on the next read.
            if (Boolean.parseBoolean(securityConfigAdmin
                    .getProperty("com.ge.dspmicro.securityadmin.passwords.encrypt"))) {
                updateProps.put(
                        "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword.encrypted",
                        new String(SecurityAdminConfig.obfuscate(newAliasPword)));
                updateProps.put("com.ge.dspmicro.securityadmin.default.keystore.aliasPassword",
                        new String());
            } else {
                updateProps.put("com.ge.dspmicro.securityadmin.default.keystore.aliasPassword",
                        String.valueOf(newAliasPword));
                updateProps.put(
                        "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword.encrypted",
                        new String());
            }
            securityConfigAdmin.setProperties(updateProps);
        } catch (IOException | KeyStoreException | KeyStoreUtilException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.keystore_modify_error"), e);
        }
    }

    // Copies the default keystore path, type, alias and passwords into the sslcontext.client
    // keystore and key manager settings. Must run after addKeystoreEntries, because it reads back
    // the alias and password that method stores.
    private void writeSecurityAdminConfig() throws PredixCloudIdentityException {
        // get the new, unencrypted info
        char[] dfltKeyStorePwChars = getOrDecryptPassWord(
                "com.ge.dspmicro.securityadmin.default.keystore.password");
        char[] dfltAliasPwChars = getOrDecryptPassWord(
                "com.ge.dspmicro.securityadmin.default.keystore.aliasPassword");
        /* @formatter:off*/
        String dfltKeyStorePath = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.path");
        String dfltKeyStoreType = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.type");
        // A missing password becomes an empty string in the plain form.
        String dfltKeyStorePw = (dfltKeyStorePwChars == null) ? new String() : new String(dfltKeyStorePwChars);
        String dfltAlias = securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.default.keystore.alias");
        String dfltAliasPw = (dfltAliasPwChars == null) ? new String() : new String(dfltAliasPwChars);
        /* @formatter:on */
        Map<String, String> securityProps = new HashMap<>();

        if (Boolean.parseBoolean(securityConfigAdmin
                .getProperty("com.ge.dspmicro.securityadmin.passwords.encrypt"))) {
            securityProps.put(
                    "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password.encrypted",
                    new String(SecurityAdminConfig.obfuscate(dfltKeyStorePwChars)));
            securityProps.put(
                    "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password.encrypted",
                    new String(SecurityAdminConfig.obfuscate(dfltAliasPwChars)));
            securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password",
                    new String());
            securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password",
                    new String());
        } else {
            securityProps.put(
                    "com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password.encrypted",
                    new String());
            securityProps.put(
                    "com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password.encrypted",
                    new String());
            securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.password",
                    dfltKeyStorePw);
            securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.password",
                    dfltAliasPw);
        }
        securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.path",
                dfltKeyStorePath);
        securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keystore.type",
                dfltKeyStoreType);
        securityProps.put("com.ge.dspmicro.securityadmin.sslcontext.client.keymanager.alias",
                dfltAlias);
        try {
            securityConfigAdmin.setProperties(securityProps);
        }
        catch(IOException e) {
            throw new PredixCloudIdentityException(_resources.getString("ClientEnrollmentImpl.security_configs_modify_error"));
        }
    }

    // Records the certificate enrollment result: token URL, upload and signature URLs, device
    // UUID, client id and JWT auth mode. The non-empty client id is what modified reads as
    // enrolled.
    private void updateConfigFiles(ClientCredentialsCBE creds)
            throws PredixCloudIdentityException {
        try {
            String yetiSignatureURLStr =
                    creds.getVerificationUrl() != null ? creds.getVerificationUrl() : "";
            String cloudUploadURLStr =
                    creds.getRepositoryUrl() != null ? creds.getRepositoryUrl() : "";

            Configuration identityConfig = configAdmin.getConfiguration(SERVICE_PID);
            Dictionary<String, Object> props = securityUtils
                    .cloneConfigurationsProperties(identityConfig.getProperties());
            props.put(TOKEN_URL, creds.getUaaUrl() + OAUTH_TOKEN_ENDPOINT);
            props.put(UPLOAD_URL, cloudUploadURLStr);
            props.put(SIGNATURE_URL, yetiSignatureURLStr);
            props.put(DEVICE_UUID, creds.getDeviceUUID());
            props.put(CLIENT_ID, creds.getClientId());
            // if cert based enrolled, set auth mode
            props.put(AUTH_MODE, AuthMode.JWT.toString());

            identityConfig.update(props);
            tokenAuthURL = new URL(creds.getUaaUrl() + OAUTH_TOKEN_ENDPOINT);
            // set the new upload and signature urls
            if (!cloudUploadURLStr.isEmpty()) {
                cloudUploadURL = new URL(cloudUploadURLStr);
            }
            if (!yetiSignatureURLStr.isEmpty()) {
                yetiSignatureURL = new URL(yetiSignatureURLStr);
            }
        } catch (IOException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.update_config_error"));
        }
    }

    // Posts the JSON enroll payload through httpClient on the MAX_RETRIES schedule. The null guard
    // checks the configured enroll URL, while the request itself goes to enrollmentURL.
    private ClientCredentialsCBE fetchCBECredentials(String csr, String deviceId, String macAddr,
            String serialNo, char[] sharedSecret, String tenantId, URL enrollmentURL)
                    throws PredixCloudIdentityException {
        HttpResponse response = null;
        try {
            if (config.getEnrollUrl() == null) {
                throw new PredixCloudIdentityException(_resources
                        .getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
            }
            HttpPost enrollRequest = new HttpPost(enrollmentURL.toURI());

            StringEntity csrEntity = new StringEntity(constructCBEEnrollPayload(csr, deviceId,
                    macAddr, serialNo, sharedSecret, tenantId));
            csrEntity.setContentType(ContentType.APPLICATION_JSON.getMimeType());
            enrollRequest.setEntity(csrEntity);
            // Retry state is reset on each call, so the first attempt sleeps 0 ms.
            retryCount = 0;
            sleepInterval = 0L;
            while (retryCount <= MAX_RETRIES) {
                try {
                    Thread.sleep(sleepInterval);
                    response = httpClient.execute(enrollRequest);
                    break;
                } catch (InterruptedException e) {
                    // An interrupt during a backoff sleep restores the interrupt flag and aborts
                    // enrollment instead of retrying.
                    Thread.currentThread().interrupt();
                    throw new PredixCloudIdentityException(
                            _resources.getString("ClientEnrollmentImpl.http_request_error"), e);
                } catch (NoHttpResponseException | ConnectTimeoutException e) {
                    // Only no-response and connect-timeout failures are retried. Any other
                    // IOException leaves the loop through the outer catch with no retry.
                    if (retryCount == MAX_RETRIES) {
                        throw new PredixCloudIdentityException(
                                _resources.getString("ClientEnrollmentImpl.enroll.error",
                                        MAX_RETRIES));
                    }
                    retryCount++;
                    // Quadratic backoff: retry 1 waits 1*1*60 = 60 s, retry 2 waits 240 s and
                    // retry 3 waits 540 s. A fourth timeout, at retryCount 3, throws instead, so
                    // there are at most four attempts.
                    sleepInterval = (retryCount * retryCount) * sleepMultiplier * 1000L;
                    _logger.info(_resources.getString("ClientEnrollmentImpl.enroll.error.retry",
                            (sleepInterval / 1000L), retryCount, MAX_RETRIES));
                }
            }
        } catch (IOException | URISyntaxException ee) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.http_request_error"), ee);
        }
        if (response == null) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.enroll.error.null.response"));
        }

        int returnCode = response.getStatusLine().getStatusCode();
        // Any non-200 reply becomes an exception carrying the cloud's error code and message;
        // badResponseCBE never returns normally.
        if (returnCode != 200) {
            badResponseCBE(response);
        }
        try {
            return parseCBEResponseBody(response.getEntity());
        } catch (IOException ee) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.content_invalid"));
        }
    }

    // Builds the JSON body: the PEM CSR text base64url-encoded without padding, device id, MAC,
    // the shared secret as plain text, serial number, tenant id, dockerEnabled and the version
    // property. Unlike the OAuth form, dockerEnabled is a JSON boolean here rather than the text
    // true or false.
    private String constructCBEEnrollPayload(String csr, String deviceId, String macAddr,
            String serialNo, char[] sharedSecret, String tenantId)
                    throws JsonGenerationException, JsonMappingException, IOException {
        Map<String, Object> payload = new HashMap<String, Object>();
        payload.put(CSR_ENROLL_PAYLOAD,
                Base64.encodeBase64URLSafeString(csr.getBytes()));
        payload.put(DEVICEID_ENROLL_PAYLOAD, deviceId);
        payload.put(MACADDR_ENROLL_PAYLOAD, macAddr);
        payload.put(SECRET_ENROLL_PAYLOAD, new String(sharedSecret));
        payload.put(SERIALNO_ENROLL_PAYLOAD, serialNo);
        payload.put(TENANTID_ENROLL_PAYLOAD, tenantId);
        payload.put(DOCKER_ENABLED_PAYLOAD, isDockerEnabled());

        // add Prosyst version number
        payload.put(PROSYST_VERSION_PAYLOAD, PROSYST_VERSION);

        // Create capability map define a Dispatcher to the map
        Map<String, String> capabilities = new HashMap<>();
        // add command capability
        capabilities.put(ICommandDispatcher.COMMAND_CAPABILITY_KEY, "2.0.0");
        // add application capability
        capabilities.put(IPackageDispatcher.APPLICATION_CAPABILITY_KEY, "1.0.0");
        // add configuration capability
        capabilities.put(IPackageDispatcher.CONFIGURATION_CAPABILITY_KEY, "1.0.0");
        // add analytics capability
        capabilities.put(IAnalyticsDispatcher.ANALYTICS_CAPABILITY_KEY, "1.0.0");
        // add container capability if applicable
        if (isDockerEnabled()) {
            capabilities.put(IPackageDispatcher.CONTAINER_CAPABILITY_KEY, "1.1.0");
        }
        // write capability map as serialized string
        try {
            // The capability map is serialised first, so its value in the body is a quoted,
            // escaped JSON text rather than a nested object.
            payload.put(CAPABILITY_PAYLOAD, _mapper.writeValueAsString(capabilities));
        } catch(IOException e1) {
            if (_logger.isDebugEnabled())
                _logger.debug("Failed to write Capability map to enrollment request. Error: "+e1.getMessage());
        }

        return _mapper.writeValueAsString(payload);
    }

    // Boolean.valueOf returns true only for "true" in any letter case; unset, 1 or yes all give
    // false.
    private boolean isDockerEnabled() {
        final String dockerEnabled = System.getenv(PREDIX_MACHINE_DOCKER_ENABLED_VAR);
        return (dockerEnabled == null) ? false : Boolean.valueOf(dockerEnabled);
    }

    // Used on the OAuth path. It reads the whole body in the platform charset, logs it, and then
    // throws with the message parsed from CloudErrorResponse, or an empty message when that parse
    // yields none. Every path ends in an exception.
    private void badResponse(HttpResponse response) throws PredixCloudIdentityException {
        String responseStr = "";
        // read from inputstream
        try (BufferedInputStream bis =
                new BufferedInputStream(response.getEntity().getContent())) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(bis, writer, Charset.defaultCharset());
            responseStr = writer.toString();
        } catch (IOException e) {
            _logger.error(_resources.getString("ClientEnrollmentImpl.could_not_read_error_response"),
                e);
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.could_not_read_error_response"));
        }
        _logger.error(_resources.getString("ClientEnrollmentImpl.enrollment_failed", responseStr));
        CloudErrorResponse exc = new CloudErrorResponse();
        try {
            exc = _mapper.readValue(responseStr, CloudErrorResponse.class);
        } catch (IOException e) {
            _logger.error(_resources.getString("ClientEnrollmentImpl.could_not_read_error_response"),
                e);
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.enrollment_failed", responseStr));
        }
        throw new PredixCloudIdentityException(_resources.getString(
            "ClientEnrollmentImpl.enrollment_failed_message", exc.getMessage() == null?"":exc.getMessage()));
    }

    // Reads the error body and hands it to badResponseCBEString. A read failure, including an
    // entity that cannot supply a stream, throws a could-not-read error instead.
    private void badResponseCBE(HttpResponse response) throws PredixCloudIdentityException {
        try (InputStream responseContent = response.getEntity().getContent()) {
            StringWriter writer = new StringWriter();
            IOUtils.copy(responseContent, writer, Charset.defaultCharset());
            badResponseCBEString(writer.toString());
        } catch (UnsupportedOperationException | IOException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.could_not_read_error_response"), e);
        }
    }

    // Always throws: a body that parses as ErrorHandling yields its code and message, and
    // unparsable JSON yields a could-not-read error.
    private void badResponseCBEString(String errorMessageJSON)
            throws PredixCloudIdentityException {
        ErrorHandling errorMessage = null;
        try {
            errorMessage = _mapper.readValue(errorMessageJSON, ErrorHandling.class);
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.certificate_enroll_fail_cloud_response",
                            errorMessage.getCode(), errorMessage.getMessage()));
        } catch (IOException e) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.could_not_read_error_response"), e);
        }
    }

    // Reads the full body in the platform default charset, closes the stream, and maps the text to
    // ClientCredentialsCBE.
    private ClientCredentialsCBE parseCBEResponseBody(HttpEntity response)
            throws JsonParseException, JsonMappingException, IOException {
        InputStream contentStream = response.getContent();
        StringWriter writer = new StringWriter();
        IOUtils.copy(contentStream, writer, Charset.defaultCharset());
        contentStream.close();
        String contentString = writer.toString();
        return _mapper.readValue(contentString, ClientCredentialsCBE.class);
    }

    // Builds an X.500 subject from the fields and signs a PKCS#10 request with SHA256withRSA using
    // the pair's private key, returning it PEM-encoded under the CERTIFICATE REQUEST label. For
    // example, fields CN=dev1 and C=US build ", CN=dev1, C=US", and cutting the first two
    // characters leaves CN=dev1, C=US. An empty map leaves nothing to cut, and substring(2)
    // throws.
    private String generateCSR(KeyPair keypair, Map<String, String> certFields)
            throws OperatorCreationException, IOException {
        PublicKey publicKey = keypair.getPublic();
        PrivateKey privateKey = keypair.getPrivate();

        String certName = "";

        for (String certFieldKey : certFields.keySet()) {
            certName += ", " + certFieldKey + "=" + certFields.get(certFieldKey);
        }
        // trim leading comma
        certName = certName.substring(2);

        X500Principal subject = new X500Principal(certName);
        ContentSigner signGen =
                new JcaContentSignerBuilder(CSR_ALG).build(privateKey);
        PKCS10CertificationRequestBuilder builder =
                new JcaPKCS10CertificationRequestBuilder(subject, publicKey);
        final PKCS10CertificationRequest pkcs10Request = builder.build(signGen);
        PemObject pemObject =
                new PemObject(CERTIFICATE_REQUEST_LABEL, pkcs10Request.getEncoded());
        // The flush is needed before reading the string, because the PEM writer buffers its
        // output.
        try (StringWriter strWriter = new StringWriter();
                JcaPEMWriter pemWriter = new JcaPEMWriter(strWriter);) {
            pemWriter.writeObject(pemObject);
            pemWriter.flush();
            return strWriter.toString();
        }
    }

    // OAuth enrollment request: a single POST, with no retries, carrying the bearer token header
    // and the parameters as a URL-encoded form. A null or empty map sends no body, and a non-200
    // reply goes to badResponse, which always throws.
    private ClientCredentials fetchCredentials(String bearerToken, Map<String, String> enrollParams,
            URL newEnrollUrl) throws PredixCloudIdentityException {
        HttpResponse response = null;
        try {
            if (newEnrollUrl == null) {
                throw new PredixCloudIdentityException(_resources
                        .getString("ClientEnrollmentImpl.enroll_url_property_not_set"));
            }
            HttpPost enrollRequest = new HttpPost(newEnrollUrl.toURI());
            enrollRequest.addHeader("Authorization", "Bearer " + bearerToken);

            if (enrollParams != null && !enrollParams.isEmpty()) {
                List<BasicNameValuePair> paramsList = new ArrayList<>();
                for (String key : enrollParams.keySet()) {
                    paramsList.add(new BasicNameValuePair(key, enrollParams.get(key)));
                }
                HttpEntity params =
                        new UrlEncodedFormEntity(paramsList);
                enrollRequest.setEntity(params);
            }
            response = httpClient.execute(enrollRequest);
        } catch (IOException | URISyntaxException ee) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.http_request_error"), ee);
        }

        int returnCode = response.getStatusLine().getStatusCode();
        if (returnCode != 200) {
            badResponse(response);
        }
        try {
            return parseResponseBody(response.getEntity());
        } catch (IOException ee) {
            throw new PredixCloudIdentityException(
                    _resources.getString("ClientEnrollmentImpl.content_invalid"), ee);
        }
    }

    // Built once in activate and limited to one connection in total. Hostname checking uses the
    // library's default verifier together with the bound client SSL context.
    HttpClient createHttpClient() {
        return clientBuilderFactory.newBuilder().setSSLContext(sslContext)
                .setSSLHostnameVerifier(SSLConnectionSocketFactory.getDefaultHostnameVerifier())
                .setMaxConnTotal(1).build();
    }

    // Same reading as parseCBEResponseBody, but mapped to ClientCredentials for the OAuth path.
    private ClientCredentials parseResponseBody(HttpEntity response) throws JsonParseException,
            JsonMappingException, IOException {
        InputStream contentStream = response.getContent();
        StringWriter writer = new StringWriter();
        IOUtils.copy(contentStream, writer, Charset.defaultCharset());
        contentStream.close();
        String contentString = writer.toString();
        return _mapper.readValue(contentString, ClientCredentials.class);
    }

    public URL getOAuthTokenURL() {
        return tokenAuthURL;
    }

    // Lowercased on every call. The renew payload and the renew CSR subject use the raw configured
    // value instead.
    public String getDeviceId() {
        return config.getDeviceId().toLowerCase();
    }

    public String getClientId() {
        // Throws ClientIdentityServiceException when not enrolled, rather than returning an empty
        // id.
        checkEnrolledState();
        return config.getClientId();
    }

    public char[] getClientSecret() {
        checkEnrolledState();
        // Guarded by the same enrolled check as getClientId; the value is decrypted from the
        // config on each call.
        return securityUtils.getDecryptedConfigProperty(SERVICE_PID, CLIENT_SECRET);

    }

    private void checkEnrolledState() {
        if (!enrolled) {
            throw new ClientIdentityServiceException(
                    _resources.getString("ClientEnrollmentImpl.client_not_enrolled"));
        }
    }

    @Override
    public boolean isEnrolled() {
        return enrolled;
    }

    public URL getEnrollUrl() {
        return enrollURL;
    }

    public URL getCloudUploadURL() {
        return cloudUploadURL;
    }

    public URL getYetiSignatureURL() {
        return yetiSignatureURL;
    }

    public URI getCloudURI(String endpoint) {
        if (!enrolled || cloudUploadURL == null || getDeviceId() == null) {
            return null;
        }
        try {
            String extension = endpoint;
            if (endpoint.indexOf("%s") != -1) {
                extension = String.format(endpoint, getDeviceId());
            }
            // The protocol, host and port of the upload URL are kept. Its path is dropped in favor
            // of the endpoint.
            return new URL(cloudUploadURL.getProtocol(), cloudUploadURL.getHost(),
                    cloudUploadURL.getPort(), extension).toURI();

        } catch (MalformedURLException | URISyntaxException e) {
            _logger.error(_resources.getString("ClientEnrollmentImpl.malformed_url"), e);
            return null;
        }
    }

    // Each call restamps the shared builder with RS256, the token URL as audience, the client id
    // as issuer, the device UUID as subject and the tenant_id claim. The expiry is 300 seconds
    // from now in epoch seconds, so a call at second 1000 expires at 1300. getClientId throws if
    // the device is not enrolled.
    public String constructJWTBearerToken() {
        tokenBuilder.setAlg("RS256")
                .setAudience(getOAuthTokenURL().toString())
                .setExpiration((System.currentTimeMillis() / 1000) + DEFAULT_EXP_SECONDS)
                .setIssuer(getClientId()).setSubject(config.getDeviceUUID());

        tokenBuilder.addClaim(JWT_TENANT_ID_CLAIM, config.getTenantId());

        return tokenBuilder.buildToken();
    }

    // Only the device id, MAC and enroll URL are checked; the shared secret is not required here.
    public boolean autoEnrollParamsDefined() {
        return (config.getDeviceId() != null && !config.getDeviceId().isEmpty())
                && (config.getMacAddress() != null && !config.getMacAddress().isEmpty())
                && (config.getEnrollUrl() != null && !config.getEnrollUrl().isEmpty());
    }

    @Override
    public AuthMode getAuthMode() {
        return config.getAuthMode();
    }

    public String getDeviceUUID() {
        return config.getDeviceUUID();
    }

    public String getMacAddress() {
        return macAddress;
    }

    // Metatype description of the identity configuration: each getter maps to the property id in
    // its annotation, and modified builds the instance from the stored dictionary through
    // MetaConfigurable. Every property is optional; auth mode defaults to CLIENT_CREDENTIALS and
    // the rest to empty strings.
    @Meta.OCD(name = "%component.name", localization = "OSGI-INF/l10n/bundle")
    interface Config {
        @Meta.AD(
                deflt = "CLIENT_CREDENTIALS",
                id = AUTH_MODE,
                required = false,
                name = "%authmode.name",
                description = "%authmode.description")
        AuthMode getAuthMode();

        @Meta.AD(
                deflt = "",
                id = ENROLL_URL,
                required = false,
                name = "%enrollmentURL.name",
                description = "%enrollmentURL.description")
        String getEnrollUrl();

        @Meta.AD(
                deflt = "",
                id = TOKEN_URL,
                required = false,
                name = "%tokenURL.name",
                description = "%tokenURL.description")
        String getTokenAuthUrl();

        @Meta.AD(
                deflt = "",
                id = ClientIdentityImpl.DEVICE_ID,
                required = false,
                name = "%deviceId.name",
                description = "%deviceId.description")
        String getDeviceId();

        @Meta.AD(
                deflt = "",
                id = ClientIdentityImpl.DEVICE_UUID,
                required = false,
                name = "%deviceUUID.name",
                description = "%deviceUUID.description")
        String getDeviceUUID();

        @Meta.AD(
                deflt = "",
                id = ClientIdentityImpl.TENANT_ID,
                required = false,
                name = "%tenantid.name",
                description = "%tenantid.description")
        String getTenantId();

        @Meta.AD(
                deflt = "",
                id = ClientIdentityImpl.MAC_ADDRESS,
                required = false,
                name = "%mac.name",
                description = "%mac.description")
        String getMacAddress();

        @Meta.AD(
                deflt = "",
                id = CLIENT_ID,
                required = false,
                name = "%clientId.name",
                description = "%clientId.description")
        String getClientId();

        /**
         * getClientSecret reads this value through securityUtils decryption, not through this
         * getter.
         */
        @Meta.AD(
                deflt = "",
                id = CLIENT_SECRET,
                required = false,
                name = "%clientSecret.name",
                description = "%clientSecret.description")
        String getClientSecret();

        @Meta.AD(
                deflt = "",
                id = UPLOAD_URL,
                required = false,
                name = "%cloudUploadURL.name",
                description = "%cloudUploadURL.description")
        String getCloudUploadURL();

        @Meta.AD(
                deflt = "",
                id = SIGNATURE_URL,
                required = false,
                name = "%yetiSignatureURL.name",
                description = "%yetiSignatureURL.description")
        String getYetiSignatureURL();

        /**
         * enrollCertificateBased reads the shared secret through securityUtils decryption, not
         * through this getter.
         */
        @Meta.AD(
                deflt = "",
                id = SHARED_SECRET,
                required = false,
                name = "%sharedSecret.name",
                description = "%sharedSecret.description")
        String getSharedSecret();
    }

}
