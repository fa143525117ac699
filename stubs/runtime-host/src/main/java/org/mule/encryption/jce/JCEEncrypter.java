// Stand-in for the maker's encryption library: a JCE cipher of the given transformation. Modes that need an
// initialisation vector get a random one per message, written before the cipher text.
package org.mule.encryption.jce;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.mule.encryption.Encrypter;
import org.mule.encryption.exception.MuleEncryptionException;
import org.mule.encryption.key.SymmetricKeyFactory;

public class JCEEncrypter implements Encrypter {

  private static final int GCM_IV_LENGTH = 12;
  private static final int GCM_TAG_BITS = 128;

  private final String transformation;
  private final SymmetricKeyFactory keyFactory;
  private final SecureRandom random = new SecureRandom();

  public JCEEncrypter(String transformation, SymmetricKeyFactory keyFactory) {
    this.transformation = transformation;
    this.keyFactory = keyFactory;
  }

  @Override
  public String getTransformation() {
    return transformation;
  }

  private boolean isGcm() {
    return transformation.toUpperCase().contains("/GCM/");
  }

  private int ivLength(Cipher cipher) {
    if (isGcm()) {
      return GCM_IV_LENGTH;
    }
    return transformation.toUpperCase().contains("/ECB/") || !transformation.contains("/") ? 0 : cipher.getBlockSize();
  }

  @Override
  public byte[] encrypt(byte[] content) throws MuleEncryptionException {
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      int ivLength = ivLength(cipher);
      byte[] iv = new byte[ivLength];
      if (ivLength == 0) {
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.key());
      } else {
        random.nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, keyFactory.key(),
                    isGcm() ? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv));
      }
      byte[] encrypted = cipher.doFinal(content);
      byte[] result = Arrays.copyOf(iv, ivLength + encrypted.length);
      System.arraycopy(encrypted, 0, result, ivLength, encrypted.length);
      return result;
    } catch (GeneralSecurityException e) {
      throw new MuleEncryptionException("Could not encrypt with " + transformation, e);
    }
  }

  @Override
  public byte[] decrypt(byte[] content) throws MuleEncryptionException {
    try {
      Cipher cipher = Cipher.getInstance(transformation);
      int ivLength = ivLength(cipher);
      if (ivLength == 0) {
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.key());
      } else {
        byte[] iv = Arrays.copyOf(content, ivLength);
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.key(),
                    isGcm() ? new GCMParameterSpec(GCM_TAG_BITS, iv) : new IvParameterSpec(iv));
      }
      return cipher.doFinal(content, ivLength, content.length - ivLength);
    } catch (GeneralSecurityException e) {
      throw new MuleEncryptionException("Could not decrypt with " + transformation, e);
    }
  }
}
