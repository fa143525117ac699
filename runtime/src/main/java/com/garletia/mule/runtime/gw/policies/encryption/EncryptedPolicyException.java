/*
 * Unchecked exception whose fixed message reports an encrypted policy that has no decryption key.
 */
package com.garletia.mule.runtime.gw.policies.encryption;

public class EncryptedPolicyException extends RuntimeException {
  private static final long serialVersionUID = 3744192017747690522L;

  public EncryptedPolicyException() {
    super("Policy is encrypted but no decryption key was provided");
  }
}
