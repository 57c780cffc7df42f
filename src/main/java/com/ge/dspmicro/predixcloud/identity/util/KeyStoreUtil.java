package com.ge.dspmicro.predixcloud.identity.util;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.SyncFailedException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides common keystore operations.
 * 
 */
public class KeyStoreUtil {
  private final static ClientIdentityResources _resources = ClientIdentityResources.getInstance();
  private static Logger _logger = LoggerFactory.getLogger(KeyStoreUtil.class);
  
  /**
   * Loads the keystore from the provided file path.
   *
   * @param keystorePath
   * @param keyStoreType
   * @param password
   * @return
   * @throws KeyStoreUtilException
   */
  public static KeyStore loadKeyStore(String keystorePath, String keyStoreType, char[] password) throws KeyStoreUtilException {
      try (FileInputStream kis = new FileInputStream(keystorePath);) { 
          if (_logger.isDebugEnabled()) {
              _logger.debug("Loading keystore. \n\tPath: " + keystorePath + "\n\tType: " + keyStoreType); 
          }

          KeyStore keystore = KeyStore.getInstance(keyStoreType);
          // A null password loads without an integrity check.
          keystore.load(kis, password);
          return keystore;
      } 
      catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException  e) { 
          throw new KeyStoreUtilException(_resources.getString("ClientEnrollmentImpl.keystore_error"), e); 
      }
  }
  
  /**
   * Persists keystore to the provided file path.
   *
   * @param keystore
   * @param keystorePath
   * @param keyStorePassword
   * @throws KeyStoreUtilException
   */
  public static void persistKeyStore(KeyStore keystore, String keystorePath, char[] keyStorePassword) throws KeyStoreUtilException {
      // Opening the stream truncates any existing file at this path before store runs, so a
      // failure during store can leave the previous keystore lost.
      try (FileOutputStream kos = new FileOutputStream(keystorePath);) { 
          keystore.store(kos, keyStorePassword); 
          kos.flush();
          
          // Get the file descriptor (FD) and sync it so the data is written to disk.
          FileDescriptor fd = kos.getFD();
          // A failed sync is only logged at debug level and the method returns normally; the
          // keystore has already been written and flushed, so callers see success even if the data
          // may not yet be on disk.
          fd.sync(); // This may not be supported on some filesystems.
      }
      catch (SyncFailedException e) {
          if (_logger.isDebugEnabled()) {
              _logger.debug("Sync failed for " + keystorePath, e); 
          }
      }
      catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException  e) { 
          throw new KeyStoreUtilException(_resources.getString("KeyStoreUtil.error_saving"), e); 
      }
      
  }
  
  /**
   * Adds an entry to the keystore. Entries with a null private key are assumed to be trusted have
   * an implicitly null entry password.
   * 
   * @param keystore
   * @param certChain
   * @param privateKey
   * @param alias
   * @param entryPassword
   * @throws KeyStoreUtilException
   */
  public static void addEntry(KeyStore keystore, Certificate[] certChain, PrivateKey privateKey, 
          String alias, char[] entryPassword) throws KeyStoreUtilException {
      KeyStore.Entry entry = null;
      KeyStore.ProtectionParameter keyPass = null;
      
      // A null private key selects a trusted certificate entry built from certChain[0] only; any
      // further certificates in the chain are dropped, and an empty chain throws
      // ArrayIndexOutOfBoundsException.
      if (privateKey == null) {
          // Trusted certificate, no private key, with no entry password.
          entry = new KeyStore.TrustedCertificateEntry(certChain[0]); 
      }
      else {
          entry = new KeyStore.PrivateKeyEntry(privateKey, certChain);
          
          // If provided, add entry password.
          if (entryPassword != null) {
              // Without an entry password, keyPass stays null and setEntry is called with no
              // protection parameter.
              keyPass = new KeyStore.PasswordProtection(entryPassword);
          }
      }
      
      try {
          // Replaces any previous entry with same alias.
          keystore.setEntry(alias, entry, keyPass);
      }
      catch (KeyStoreException e) {
          throw new KeyStoreUtilException(_resources.getString("KeyStoreUtil.error_adding_entry"), e);
      }
  }

  /**
   * Retrieves a KeyPair entry for the given alias and keystore.
   * 
   * @param ks
   * @param alias
   * @param keyEntryPassword
   * @return
   * @throws KeyStoreUtilException
   */
  public static KeyPair getKeyPair(KeyStore ks, String alias, char[] keyEntryPassword) throws KeyStoreUtilException {
    try {
        // The cast throws ClassCastException, not KeyStoreUtilException, when the alias holds a
        // secret key rather than a private key.
        PrivateKey privKey = (PrivateKey) ks.getKey(alias, keyEntryPassword);
        Certificate cert = ks.getCertificate(alias);
        // The public key comes from the certificate stored under the same alias, so a missing
        // certificate also leads to the null check below.
        PublicKey pubKey = cert == null ? null : cert.getPublicKey();
        
        // Ensure both keys are not null.
        if (privKey == null || pubKey == null) {
            // A missing alias gives null values here rather than an exception, so this is where a
            // missing entry is reported.
            throw new KeyStoreUtilException(_resources.getString("KeyStoreUtil.null_key_parameter", alias)); 
        }
        
        return new KeyPair(pubKey, privKey);
    }
    catch (NoSuchAlgorithmException | UnrecoverableEntryException | KeyStoreException e) {
        throw new KeyStoreUtilException(_resources.getString("KeyStoreUtil.error_retrieving_key"), e);  
    }
    
  }
  
}
