/*
 * Round-trips a key entry through KeyStoreUtil. A new RSA key and a self-signed certificate go
 * into an empty JKS store under alias 1. The store is written to a temporary file, loaded back and
 * read as a key pair, which must equal the original. A second test checks the message given when
 * the alias holds no key pair.
 */
package com.ge.dspmicro.predixcloud.identity.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ge.dspmicro.predixcloud.identity.impl.TestHost;

public class KeyStoreUtilTest {
    /**
     * The store and entry passwords differ: persistKeyStore and loadKeyStore take the first, while
     * addEntry and getKeyPair take the second.
     */
    private static final char[] STORE_PASSWORD = "store".toCharArray();
    private static final char[] KEY_PASSWORD = "key".toCharArray();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entryAddedIsPersistedAndItsKeyPairReadBack() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        Certificate cert = TestHost.selfSigned(keys, 60000);
        String path = new File(folder.getRoot(), "device.jks").getPath();
        KeyStore keystore = KeyStore.getInstance("JKS");
        // Loading with a null stream initialises an empty store, which KeyStore requires before
        // any entry is set.
        keystore.load(null, null);

        KeyStoreUtil.addEntry(keystore, new Certificate[] {cert}, keys.getPrivate(), "1", KEY_PASSWORD);
        KeyStoreUtil.persistKeyStore(keystore, path, STORE_PASSWORD);
        KeyPair read = KeyStoreUtil.getKeyPair(KeyStoreUtil.loadKeyStore(path, "JKS", STORE_PASSWORD), "1", KEY_PASSWORD);

        assertEquals(keys.getPublic(), read.getPublic());
        assertEquals(keys.getPrivate(), read.getPrivate());
    }

    @Test
    public void missingAliasIsReported() throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        keystore.load(null, null);

        KeyStoreUtilException e = assertThrows(KeyStoreUtilException.class,
                () -> KeyStoreUtil.getKeyPair(keystore, "7", KEY_PASSWORD));
        // The missing alias appears in the message.
        assertEquals("The keystore holds no key pair under alias 7.", e.getMessage());
    }
}
