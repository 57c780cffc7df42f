/*
 * Runs enrollment end to end against one cloud server, started once for the class and knowing one
 * device, shared secret and access token. The tests cover certificate-based enrollment into the
 * device keystore and refusal with the cloud's own message. They also cover OAuth enrollment,
 * renewal to the next keystore alias, a renewal triggered by a timer tick, and the signed JWT.
 * Each test makes its own TestHost with a new keystore file, so key entries do not carry over. The
 * server's state is shared, which the CSN_MISMATCH check relies on.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import static com.ge.dspmicro.predixcloud.identity.impl.ClientIdentityImpl.*;
import static com.ge.dspmicro.predixcloud.identity.impl.TestHost.SECURITY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ge.dspmicro.device.api.clientidentity.AuthMode;
import com.ge.dspmicro.device.api.clientidentity.PredixCloudIdentityException;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtil;

import standin.cloud.CloudStandIn;

/** Enrollment, renewal, tokens and look-ups against the cloud stand-in. */
public class EnrollmentTest {
    private static CloudStandIn cloud;

    @BeforeClass
    public static void startCloud() throws Exception {
        Properties settings = new Properties();
        settings.put("deviceId", "dev-01");
        settings.put("sharedSecret", "secret-01");
        settings.put("accessToken", "token-01");
        // The server issues certificates valid for 120 seconds, shorter than the 300-second grace
        // period of the timer test and longer than the 90 seconds used elsewhere.
        settings.put("certValiditySeconds", "120");
        cloud = new CloudStandIn(0, settings);
    }

    @AfterClass
    public static void stopCloud() {
        cloud.stop();
    }

    /** A URL of the cloud whose host has a dot, as the tenant is read from it. */
    private static String cloudUrl(String path) {
        return cloud.getBaseUrl().replace("localhost", "127.0.0.1") + path;
    }

    private static TestHost host(String sharedSecret, String gracePeriod) throws Exception {
        TestHost host = new TestHost(DEVICE_ID, "dev-01", SHARED_SECRET, sharedSecret,
                ENROLL_URL, cloudUrl("/svc/device/v2/enroll"));
        // The grace period goes into the security configuration before start, because RenewTimer
        // reads its periods when it is activated.
        host.configs.get(TestHost.SECURITY_PID).put(SECURITY + "cert.renew.graceperiod", gracePeriod);
        return host.start();
    }

    private static TestHost enrolled() throws Exception {
        TestHost host = host("secret-01", "90");
        // Enrollment writes the identity configuration, so settle must run modified before the
        // client id, auth mode and ENROLLED event can be seen.
        host.identity.enrollCertificateBased();
        host.settle();
        return host;
    }

    private static KeyStore keystore(TestHost host) throws Exception {
        // The path comes from the security configuration and store-pass is the keystore password
        // TestHost set up, so this reads the same file the identity wrote.
        return KeyStoreUtil.loadKeyStore(host.securityConfigAdmin.getProperty(SECURITY + "default.keystore.path"), "JKS",
                "store-pass".toCharArray());
    }

    @Test
    public void certificateEnrollmentStoresTheKeyAndTheSettings() throws Exception {
        TestHost host = enrolled();

        // The first enrolled key is stored under alias 1, and both the default keystore alias and
        // the client key manager alias point at it.
        assertTrue(keystore(host).isKeyEntry("1"));
        assertEquals("1", host.securityConfigAdmin.getProperty(SECURITY + "default.keystore.alias"));
        assertEquals("1", host.securityConfigAdmin.getProperty(SECURITY + "sslcontext.client.keymanager.alias"));
        assertEquals(TestHost.obfuscated("alias-pass"),
                host.securityConfigAdmin.getProperty(SECURITY + "sslcontext.client.keymanager.password.encrypted"));
        assertEquals(AuthMode.JWT, host.identity.getAuthMode());
        assertEquals("dev-01", host.identity.getClientId());
        assertTrue(host.topics().contains("ENROLLED"));
        // Becoming enrolled in JWT mode registers the renew check with the timer; 30000 is the
        // configured 30-second check period in milliseconds.
        assertTrue(host.timerCalls.contains("addNotifyListener 30000"));
    }

    @Test
    public void wrongSharedSecretFailsWithTheCloudsMessage() throws Exception {
        TestHost host = host("wrong", "90");

        PredixCloudIdentityException e = assertThrows(PredixCloudIdentityException.class,
                host.identity::enrollCertificateBased);
        host.settle();

        // The message is built from the code and the message in the cloud's error body.
        assertEquals("Certificate enrollment failed. The cloud answered with code INVALID_CREDENTIALS: "
                + "Unknown device or wrong shared secret for dev-01", e.getMessage());
        assertTrue(host.topics().contains("ENROLLMENT_FAILED"));
        // A refused enrollment clears the enroll URL and the device id in the identity
        // configuration.
        assertEquals("", host.identityProperty(ENROLL_URL));
        assertEquals("", host.identityProperty(DEVICE_ID));
        assertFalse(host.identity.isEnrolled());
    }

    @Test
    public void oauthEnrollmentStoresTheCredentials() throws Exception {
        TestHost host = new TestHost().start();
        Map<String, String> params = Collections.singletonMap("deviceId", "dev-01");
        URL url = new URL(cloudUrl("/svc/device/v1/enroll"));
        // Before any enrollment there is no client id, and asking for it throws.
        assertThrows(ClientIdentityServiceException.class, host.identity::getClientId);

        PredixCloudIdentityException e = assertThrows(PredixCloudIdentityException.class,
                () -> host.identity.enroll("bad", params, new URI(cloud.getBaseUrl() + "/uaa"), url));
        assertEquals("Enrollment failed: The access token is not valid", e.getMessage());
        assertEquals("ENROLLMENT_FAILED", host.topics().get(0));

        host.identity.enroll("token-01", params, new URI(cloud.getBaseUrl() + "/uaa"), url);
        host.settle();
        assertEquals("dev-01", host.identity.getClientId());
        // The client secret is kept out of the plain configuration; the one the cloud issued is 36
        // characters long.
        assertEquals("", host.identityProperty(CLIENT_SECRET));
        assertEquals(36, host.identity.getClientSecret().length);
        // The token URL is the OAuth URI with /oauth/token appended, and getCloudURI fills %s with
        // the device id, so /svc/%s/status becomes /svc/dev-01/status on the cloud's base URL.
        assertEquals(cloud.getBaseUrl() + "/uaa/oauth/token", host.identity.getOAuthTokenURL().toString());
        assertEquals(cloud.getBaseUrl() + "/svc/dev-01/status", host.identity.getCloudURI("/svc/%s/status").toString());
    }

    @Test
    public void renewalMovesTheKeyToTheNextAlias() throws Exception {
        TestHost host = enrolled();
        // The public key is read before renewal so the check after it shows renewal certifies the
        // same key again rather than making a new one.
        Object key = keystore(host).getCertificate("1").getPublicKey();

        host.identity.renewCertificateBased();

        // Renewal moves the entry from alias 1 to alias 2, removes alias 1, and points the default
        // alias at 2.
        assertEquals("2", host.securityConfigAdmin.getProperty(SECURITY + "default.keystore.alias"));
        assertFalse(keystore(host).containsAlias("1"));
        assertEquals(key, keystore(host).getCertificate("2").getPublicKey());
    }

    @Test
    public void renewalIsRefusedWithoutJwtEnrollmentOrHttpClientAndReadsTheCloudsError() throws Exception {
        assertEquals("Cannot renew the certificate: the device is not enrolled.", assertThrows(
                PredixCloudIdentityException.class, new TestHost().start().identity::renewCertificateBased).getMessage());
        assertEquals("Cannot renew the certificate: the device is not enrolled in JWT mode.",
                assertThrows(PredixCloudIdentityException.class,
                        new TestHost(CLIENT_ID, "client-1").start().identity::renewCertificateBased).getMessage());

        // Once a second host enrolls the same device id on the shared server, the server refuses
        // renewal for the first host with code CSN_MISMATCH, which appears in the exception text.
        TestHost host = enrolled();
        enrolled();
        PredixCloudIdentityException e = assertThrows(PredixCloudIdentityException.class,
                host.identity::renewCertificateBased);
        assertTrue(e.getMessage(), e.getMessage().startsWith("Certificate enrollment failed. The cloud answered with code CSN_MISMATCH"));

        // With no HTTP client set, renewal fails with IllegalStateException rather than
        // PredixCloudIdentityException.
        host.identity.unsetPredixCloudHttpClient(null);
        assertThrows(IllegalStateException.class, host.identity::renewCertificateBased);
    }

    @Test
    public void timerTickWithinTheGracePeriodRenews() throws Exception {
        // A 300-second grace period is longer than the 120-second certificate life, so the new
        // certificate is already within it.
        TestHost host = host("secret-01", "300");
        host.identity.enrollCertificateBased();
        host.settle();

        // The renewal is awaited by polling up to 100 times at 100 ms, about ten seconds, until
        // the default alias becomes 2.
        host.renewTimer.timer(1);

        for (int i = 0; i < 100 && !"2".equals(host.securityConfigAdmin.getProperty(SECURITY + "default.keystore.alias")); i++) {
            Thread.sleep(100);
        }
        assertTrue(keystore(host).isKeyEntry("2"));
    }

    @Test
    public void jwtIsSignedWithTheEnrolledKeyAndCarriesItsClaims() throws Exception {
        TestHost host = enrolled();
        // Seconds, the same unit as the exp claim.
        long now = System.currentTimeMillis() / 1000;

        String[] token = host.identity.constructJWTBearerToken().split("\\.");

        // Verifies with SHA256withRSA and the certificate under alias 1, over the same
        // header.claims text that was signed.
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(keystore(host).getCertificate("1"));
        signature.update((token[0] + "." + token[1]).getBytes("US-ASCII"));
        assertTrue(signature.verify(Base64.getUrlDecoder().decode(token[2])));
        Map<?, ?> header = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(token[0]), Map.class);
        Map<?, ?> claims = new ObjectMapper().readValue(Base64.getUrlDecoder().decode(token[1]), Map.class);
        assertEquals("RS256", header.get("alg"));
        assertEquals(cloud.getBaseUrl() + "/uaa/oauth/token", claims.get("aud"));
        assertEquals("dev-01", claims.get("iss"));
        // The subject is the device UUID and the issuer is the device id.
        assertEquals(host.identity.getDeviceUUID(), claims.get("sub"));
        assertEquals("127", claims.get("tenant_id"));
        // exp is expected 300 seconds after now, allowing two seconds between reading the clock
        // here and building the token.
        assertTrue(Math.abs(now + 300 - ((Number) claims.get("exp")).longValue()) <= 2);
    }
}
