// Stand-in for the maker's encryption library: an encrypter of byte arrays.
package org.mule.encryption;

import org.mule.encryption.exception.MuleEncryptionException;

public interface Encrypter {

  byte[] encrypt(byte[] content) throws MuleEncryptionException;

  byte[] decrypt(byte[] content) throws MuleEncryptionException;

  String getTransformation();
}
