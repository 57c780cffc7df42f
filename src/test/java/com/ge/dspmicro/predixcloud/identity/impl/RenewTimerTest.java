/*
 * Tests RenewTimer alone and through TestHost. It checks how the timer reads its check and grace
 * periods from the security configuration, falling back to defaults. It also checks when the timer
 * listener is added and removed as enrollment changes. Finally it checks that a tick asks for
 * renewal only once the keystore certificate falls within the grace period. The last test hands
 * the timer a proxy identity that counts renewCertificateBased calls and releases a latch.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import static com.ge.dspmicro.predixcloud.identity.impl.ClientIdentityImpl.AUTH_MODE;
import static com.ge.dspmicro.predixcloud.identity.impl.ClientIdentityImpl.CLIENT_ID;
import static com.ge.dspmicro.predixcloud.identity.impl.TestHost.SECURITY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

import com.ge.dspmicro.device.api.clientidentity.IClientIdentity;
import com.ge.dspmicro.predixcloud.identity.util.KeyStoreUtil;

public class RenewTimerTest {
    /**
     * The period properties are set before start so activate reads them; the result holds the
     * check period, then the grace period, in seconds.
     */
    private static long[] periods(String check, String grace) throws Exception {
        TestHost host = new TestHost();
        host.configs.get(TestHost.SECURITY_PID).put(SECURITY + "cert.renew.checkperiod", check);
        host.configs.get(TestHost.SECURITY_PID).put(SECURITY + "cert.renew.graceperiod", grace);
        host.start();
        return new long[] {host.renewTimer.getRenewPeriodSeconds(), host.renewTimer.getRenewGracePeriodSeconds()};
    }

    @Test
    public void checkAndGracePeriodsAreRead() throws Exception {
        long[] valid = periods("45", "100");
        assertEquals(asList(45L, 100L), asList(valid[0], valid[1]));
        // Values that do not parse as numbers fall back to the defaults.
        long[] invalid = periods("often", "soon");
        assertEquals(asList((long) RenewTimer.DAILY_SECONDS_DEFAULT, (long) RenewTimer.GRACE_PERIOD_SECONDS_DEFAULT),
                asList(invalid[0], invalid[1]));
        // A check period of 0 is kept as it is, but a grace period of -5 falls back to the
        // default.
        long[] nonPositive = periods("0", "-5");
        assertEquals(asList(0L, (long) RenewTimer.GRACE_PERIOD_SECONDS_DEFAULT), asList(nonPositive[0], nonPositive[1]));
    }

    @Test
    public void timerIsSetWhenEnrolledInJwtModeAndDroppedOnUnenrolled() throws Exception {
        TestHost host = new TestHost().start();
        // Enrolling without JWT mode adds no listener; across enrolled and unenrolled only a
        // single removeListener is logged.
        host.updateIdentity(CLIENT_ID, "client-1");
        host.updateIdentity(CLIENT_ID, "");
        assertEquals(asList("removeListener"), host.timerCalls);

        // In JWT mode ENROLLED adds a notify listener with the 30-second check period given as
        // 30000 ms, and UNENROLLED removes it again.
        host.updateIdentity(CLIENT_ID, "client-1", AUTH_MODE, "JWT");
        host.updateIdentity(CLIENT_ID, "");
        assertEquals(asList("removeListener", "addNotifyListener 30000", "removeListener"), host.timerCalls);
    }

    @Test
    public void tickAsksForRenewalOnlyWithinTheGracePeriod() throws Exception {
        TestHost host = new TestHost();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Only the security services are started here, not the identity component, so the keystore
        // can be filled by hand.
        host.securityConfigAdmin.setConfigAdmin(host.configAdmin);
        host.securityConfigAdmin.activate();
        String path = (String) host.configs.get(TestHost.SECURITY_PID).get(SECURITY + "default.keystore.path");
        KeyStore keystore = KeyStoreUtil.loadKeyStore(path, "JKS", "store-pass".toCharArray());
        // A certificate valid for 200 seconds is stored under alias 1 of the configured keystore.
        KeyStoreUtil.addEntry(keystore, new Certificate[] {TestHost.selfSigned(keys, 200000)}, keys.getPrivate(), "1",
                "alias-pass".toCharArray());
        KeyStoreUtil.persistKeyStore(keystore, path, "store-pass".toCharArray());
        AtomicInteger renewals = new AtomicInteger();
        CountDownLatch renewed = new CountDownLatch(1);
        RenewTimer timer = new RenewTimer();
        timer.setSecurityConfigAdmin(host.securityConfigAdmin);
        // For every method the proxy returns false, which is ignored for the void
        // renewCertificateBased, the only method it counts.
        timer.setClientIdentity(TestHost.proxy(IClientIdentity.class, (p, m, a) -> {
            if (m.getName().equals("renewCertificateBased")) {
                renewals.incrementAndGet();
                renewed.countDown();
            }
            return false;
        }));

        // With the default 90-second grace period, 200 seconds of validity is not yet due, so this
        // tick asks for no renewal.
        timer.activate();
        timer.timer(1);
        // The grace period is raised to 300 seconds and activate is called again to reread it; 200
        // seconds left is now within it, so this tick renews.
        host.configs.get(TestHost.SECURITY_PID).put(SECURITY + "cert.renew.graceperiod", "300");
        timer.activate();
        timer.timer(1);

        // The latch waits up to ten seconds for the renewal call, and a count of 1 shows the first
        // tick asked for none.
        assertEquals(true, renewed.await(10, TimeUnit.SECONDS));
        assertEquals(1, renewals.get());
    }
}
