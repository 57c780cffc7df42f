/*
 * Wires ClientIdentityImpl and RenewTimer to in-memory OSGi services so tests can run them without
 * a framework. Configuration lives in the configs map keyed by PID. Each Configuration proxy reads
 * a copy of it, and an update replaces it and marks the PID as changed. settle then feeds identity
 * changes back to modified until none remain. Events the identity posts are recorded and, once the
 * timer is active, also passed to RenewTimer, and timer calls are logged as text. Tests call start
 * before using the components, and settle after any step that writes the identity configuration.
 */
package com.ge.dspmicro.predixcloud.identity.impl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.impl.client.HttpClientBuilder;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.component.ComponentContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

import com.ge.dspmicro.security.admin.api.SecurityAdminConfig;
import com.prosyst.util.timer.Timer;

import standin.host.PredixCloudHttpClientFactoryService;
import standin.host.SSLContextFactoryService;
import standin.host.SecurityConfigAdminService;
import standin.host.SecurityUtilsService;

/**
 * Joins ClientIdentityImpl and RenewTimer as the host does. ConfigAdmin, EventAdmin and the timer
 * are in-memory fakes; the security services are the stand-ins of the host.
 */
public class TestHost {
    public static final String SECURITY_PID = "com.ge.dspmicro.securityadmin";
    public static final String SECURITY = SECURITY_PID + ".";

    /**
     * Configuration per PID; tests may edit these tables directly, for instance before start.
     */
    public final Map<String, Hashtable<String, Object>> configs = new HashMap<>();
    public final List<Event> events = new ArrayList<>();
    public final List<String> timerCalls = new ArrayList<>();
    public final ClientIdentityImpl identity = new ClientIdentityImpl();
    public final RenewTimer renewTimer = new RenewTimer();
    public final SecurityConfigAdminService securityConfigAdmin = new SecurityConfigAdminService();
    public final SecurityUtilsService securityUtils = new SecurityUtilsService();
    /**
     * PIDs written since the last settle.
     */
    private final Set<String> updated = new HashSet<>();
    /**
     * Stays false until RenewTimer is activated, so events posted while the identity activates are
     * recorded but not handed to the timer.
     */
    private boolean renewTimerActive;

    /**
     * Every ConfigurationAdmin method is answered as if it were getConfiguration of its first
     * argument.
     */
    public final ConfigurationAdmin configAdmin = proxy(ConfigurationAdmin.class, (p, m, a) -> configuration((String) a[0]));
    /**
     * Each proxy answers every method with the next object in the chain: the component context
     * gives the bundle context, which gives the bundle, which gives a fixed location.
     */
    private final Bundle bundle = proxy(Bundle.class, (p, m, a) -> "test-location");
    private final BundleContext bundleContext = proxy(BundleContext.class, (p, m, a) -> bundle);
    public final ComponentContext context = proxy(ComponentContext.class, (p, m, a) -> bundleContext);

    /** Identity properties as key, value pairs; the device keystore is a new one under target/. */
    public TestHost(String... identityProperties) {
        Hashtable<String, Object> identity = new Hashtable<>();
        // Arguments are read in pairs, so an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < identityProperties.length; i += 2) {
            identity.put(identityProperties[i], identityProperties[i + 1]);
        }
        configs.put(ClientIdentityImpl.SERVICE_PID, identity);
        Hashtable<String, Object> security = new Hashtable<>();
        // A random file name gives each host its own keystore, so key entries never leak between
        // tests.
        security.put(SECURITY + "default.keystore.path", "target/test-keystores/" + UUID.randomUUID() + ".jks");
        security.put(SECURITY + "default.keystore.type", "JKS");
        security.put(SECURITY + "default.keystore.password.encrypted", obfuscated("store-pass"));
        security.put(SECURITY + "default.keystore.aliasPassword.encrypted", obfuscated("alias-pass"));
        security.put(SECURITY + "passwords.encrypt", "true");
        // A 30-second check period and a 90-second grace period; tests override these in configs
        // before start.
        security.put(SECURITY + "cert.renew.checkperiod", "30");
        security.put(SECURITY + "cert.renew.graceperiod", "90");
        configs.put(SECURITY_PID, security);
    }

    /** Starts the services and the two components, in the order the host does. */
    public TestHost start() throws Exception {
        // The security services are set up first because the identity already stores its secrets
        // encrypted while activating.
        securityConfigAdmin.setConfigAdmin(configAdmin);
        securityConfigAdmin.activate();
        securityUtils.setConfigAdmin(configAdmin);
        securityUtils.setSecurityConfigAdmin(securityConfigAdmin);
        identity.setSecurityUtils(securityUtils);
        identity.setConfigAdmin(configAdmin);
        identity.setHttpClientBuilderFactory(HttpClientBuilder::create);
        identity.setEventAdmin(proxy(EventAdmin.class, (p, m, a) -> post((Event) a[0])));
        identity.setSecurityConfigAdmin(securityConfigAdmin);
        identity.setSslContextFactory(new SSLContextFactoryService());
        identity.setPredixCloudHttpClient(new PredixCloudHttpClientFactoryService());
        identity.activate(context);
        // Applies any configuration the identity wrote during activation before the timer is
        // wired.
        settle();
        // Each call is logged as its method name, followed by its fourth argument when there are
        // more than three, e.g. addNotifyListener 30000.
        renewTimer.setTimerService(proxy(Timer.class, (p, m, a) -> timerCalls.add(m.getName() + (a.length > 3 ? " " + a[3] : ""))));
        renewTimer.setSecurityConfigAdmin(securityConfigAdmin);
        renewTimer.setClientIdentity(identity);
        renewTimer.activate();
        // Set only after activate, so later events reach the timer.
        renewTimerActive = true;
        return this;
    }

    /** Hands each configuration change to the identity component, as Declarative Services does. */
    public void settle() throws Exception {
        // Each modified call may write the configuration again and re-mark the PID, so the loop
        // runs until a pass leaves it unmarked.
        while (updated.remove(ClientIdentityImpl.SERVICE_PID)) {
            identity.modified(context);
        }
    }

    /** Changes identity properties (a null value removes one) and settles. */
    public void updateIdentity(String... properties) throws Exception {
        Hashtable<String, Object> identity = configs.get(ClientIdentityImpl.SERVICE_PID);
        for (int i = 0; i < properties.length; i += 2) {
            if (properties[i + 1] == null) {
                identity.remove(properties[i]);
            } else {
                identity.put(properties[i], properties[i + 1]);
            }
        }
        // Marked by hand because these edits bypass the Configuration proxy.
        updated.add(ClientIdentityImpl.SERVICE_PID);
        settle();
    }

    public Object identityProperty(String key) {
        return configs.get(ClientIdentityImpl.SERVICE_PID).get(key);
    }

    public List<String> topics() {
        List<String> topics = new ArrayList<>();
        for (Event event : events) {
            // Keeps the part after the last slash, e.g. a topic ending in /ENROLLED gives
            // ENROLLED.
            topics.add(event.getTopic().substring(event.getTopic().lastIndexOf('/') + 1));
        }
        return topics;
    }

    public static String obfuscated(String password) {
        return new String(SecurityAdminConfig.obfuscate(password.toCharArray()));
    }

    public static Certificate selfSigned(KeyPair keys, long validMillis) throws Exception {
        // Issuer and subject are both CN=dev-01 with serial 1, and validity runs from now for
        // validMillis.
        X500Name name = new X500Name("CN=dev-01");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + validMillis), name, keys.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private Object post(Event event) {
        events.add(event);
        // Forwarded only once the timer is active, as the timer reacts to ENROLLED and UNENROLLED.
        if (renewTimerActive) {
            renewTimer.handleEvent(event);
        }
        return null;
    }

    private Configuration configuration(String pid) {
        return proxy(Configuration.class, (p, m, a) -> {
            if (m.getName().equals("getProperties")) {
                // Returns a copy, so a component changes the stored table only through update; an
                // unknown PID gives null.
                return configs.containsKey(pid) ? new Hashtable<>(configs.get(pid)) : null;
            }
            // A no-argument update reaches the handler with a null array and is ignored; update
            // with a dictionary replaces the whole table and marks the PID changed.
            if (m.getName().equals("update") && a != null) {
                Hashtable<String, Object> properties = new Hashtable<>();
                for (Object key : Collections.list(((Dictionary<?, ?>) a[0]).keys())) {
                    properties.put((String) key, ((Dictionary<?, ?>) a[0]).get(key));
                }
                configs.put(pid, properties);
                updated.add(pid);
            }
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    static <T> T proxy(Class<T> type, InvocationHandler handler) {
        // A JDK dynamic proxy over the one interface, with every call routed to the handler.
        return (T) Proxy.newProxyInstance(TestHost.class.getClassLoader(), new Class<?>[] {type}, handler);
    }
}
