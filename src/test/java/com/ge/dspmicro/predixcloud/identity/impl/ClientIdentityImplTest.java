/*
 * Tests how ClientIdentityImpl reacts to its configuration, driven through TestHost. The tests
 * cover completing and encrypting settings at activation and refusing a malformed device id or MAC
 * address. They also check the events posted as the client id comes and goes, and the copying of
 * enrollment parameters into the configuration. Each test builds a host from identity properties
 * given as key, value pairs. It then reads back the stored configuration, the decrypted secrets or
 * the event topics.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import static com.ge.dspmicro.predixcloud.identity.impl.ClientIdentityImpl.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.osgi.service.cm.ConfigurationException;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.Utils;
import com.ge.dspmicro.device.api.enrollinfo.ICertificateEnrollParameters;

public class ClientIdentityImplTest {
    static final String URL = "http://127.0.0.1:9/svc/device/v2/enroll";

    @Test
    public void configurationIsCompletedAndItsSecretsStoredEncrypted() throws Exception {
        TestHost host = new TestHost(DEVICE_ID, "dev-01", MAC_ADDRESS, "", ENROLL_URL, URL,
                SHARED_SECRET, "shared-1", CLIENT_ID, "client-1", CLIENT_SECRET, "secret-1").start();

        // The MAC address is blank in the configuration, so activation fills in the machine's
        // address; getMacAddress returns it without colons, e.g. 02:fc:00:00:00:01 becomes
        // 02fc00000001.
        String mac = Utils.getDeviceMACAddress();
        assertEquals(mac, host.identityProperty(MAC_ADDRESS));
        assertEquals(mac.replace(":", ""), host.identity.getMacAddress());
        assertEquals("127", host.identityProperty(TENANT_ID));
        // After activation both secrets are blank in the plain configuration and can be read back
        // only in decrypted form, through the security utils or the identity.
        assertEquals("", host.identityProperty(SHARED_SECRET));
        assertEquals("", host.identityProperty(CLIENT_SECRET));
        assertEquals("shared-1", new String(host.securityUtils.getDecryptedConfigProperty(SERVICE_PID, SHARED_SECRET)));
        assertEquals("secret-1", new String(host.identity.getClientSecret()));
    }

    @Test
    public void badDeviceIdAndMacAddressAreRefused() {
        // Each refusal is a ConfigurationException whose property names the setting at fault; a
        // MAC address of five pairs is refused the same way.
        ConfigurationException badId = assertThrows(ConfigurationException.class,
                () -> new TestHost(DEVICE_ID, "Dev 01").start());
        assertEquals(DEVICE_ID, badId.getProperty());

        ConfigurationException badMac = assertThrows(ConfigurationException.class,
                () -> new TestHost(MAC_ADDRESS, "02:fc:00:00:00").start());
        assertEquals(MAC_ADDRESS, badMac.getProperty());
    }

    @Test
    public void clientIdChangesPostEnrolledAndUnenrolled() throws Exception {
        TestHost host = new TestHost().start();
        host.updateIdentity(CLIENT_ID, "client-1", AUTH_MODE, "JWT");
        // An empty client id counts as not enrolled, so the second update posts UNENROLLED; the
        // ENROLLED event carries the auth mode as an AuthMode value, not the string from the
        // configuration.
        host.updateIdentity(CLIENT_ID, "");

        assertEquals(asList("ENROLLED", "UNENROLLED"), host.topics());
        assertEquals(AuthMode.JWT, host.events.get(0).getProperty("authMode"));
    }

    @Test
    public void readyToEnrollOnlyWithDeviceIdMacAndUrlWhenNotEnrolled() throws Exception {
        // READY_TO_ENROLL_CERT_BASED needs both a device id and an enroll URL; when a client id is
        // also present, the device counts as enrolled and only ENROLLED is posted.
        assertEquals(asList("READY_TO_ENROLL_CERT_BASED"), new TestHost(DEVICE_ID, "dev-01", ENROLL_URL, URL).start().topics());
        assertEquals(asList(), new TestHost(DEVICE_ID, "dev-01").start().topics());
        assertEquals(asList("ENROLLED"),
                new TestHost(DEVICE_ID, "dev-01", ENROLL_URL, URL, CLIENT_ID, "client-1").start().topics());
    }

    @Test
    public void enrollmentParametersAreCopiedIntoTheConfiguration() throws Exception {
        TestHost host = new TestHost().start();
        host.identity.setCertificateEnrollmentParameters(new ICertificateEnrollParameters() {
            public String getEdgeManagerURL() {
                return "http://127.0.0.1:9";
            }

            public String getSerialNumber() {
                return "dev-02";
            }

            public String getSharedSecret() {
                return "shared-2";
            }
        });
        // setCertificateEnrollmentParameters writes the identity configuration, and only after
        // settle passes that change to modified do the checks below hold.
        host.settle();

        assertEquals(URL, host.identityProperty(ENROLL_URL));
        assertEquals("dev-02", host.identity.getDeviceId());
        assertEquals("shared-2", new String(host.securityUtils.getDecryptedConfigProperty(SERVICE_PID, SHARED_SECRET)));
        assertTrue(host.topics().contains("READY_TO_ENROLL_CERT_BASED"));
    }
}
