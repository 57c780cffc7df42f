/*
 * Looks up message patterns in a resource bundle named after this class, for the default locale,
 * and fills in their arguments with MessageFormat; the single shared instance loads the bundle
 * once.
 */
package com.ge.dspmicro.predixcloud.identity.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Gives the bundle's messages, formatted with their arguments.
 *
 */
public class ClientIdentityResources {
  private static final ClientIdentityResources _instance = new ClientIdentityResources();

  private final ResourceBundle _bundle = ResourceBundle.getBundle(ClientIdentityResources.class.getName(),
          Locale.getDefault(), ClientIdentityResources.class.getClassLoader());

  public static ClientIdentityResources getInstance() {
      return _instance;
  }

  /**
   * A key absent from the bundle makes ResourceBundle.getString throw MissingResourceException.
   */
  public String getString(String key, Object... args) {
      return MessageFormat.format(_bundle.getString(key), args);
  }
}
