package com.ge.dspmicro.predixcloud.identity.util;

/**
 * Extension of Exception thrown when problems occur within the KeyStoreUtil.
 * 
 */
public class KeyStoreUtilException extends Exception {
  private static final long serialVersionUID = 1L;

  /**
   * Used when there is no underlying cause, such as a null key in getKeyPair.
   */
  public KeyStoreUtilException(String message) {
      super(message);
  }
  
  public KeyStoreUtilException(String message, Throwable cause) {
      super(message, cause);
  }
}
