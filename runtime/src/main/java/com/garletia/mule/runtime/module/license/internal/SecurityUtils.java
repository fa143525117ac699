package com.garletia.mule.runtime.module.license.internal;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * Reading of the RSA public keys and the signed or encrypted license files of plugins.
 */
public class SecurityUtils {

  private static final String RSA = "RSA";
  static final String DEFAULT_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
  static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

  private SecurityUtils() {}

  /**
   * Loads an RSA public key from a class path resource: X.509 encoded, either binary or Base64 text (PEM armour
   * allowed).
   */
  public static PublicKey loadPublic(String resourceName) throws IOException, GeneralSecurityException {
    // Read through this class's own loader, not a plugin's.
    try (InputStream in = SecurityUtils.class.getClassLoader().getResourceAsStream(resourceName)) {
      if (in == null) {
        throw new IOException("Public key " + resourceName + " not found");
      }
      return decodePublic(in.readAllBytes());
    }
  }

  static PublicKey decodePublic(byte[] encoded) throws GeneralSecurityException {
    String text = new String(encoded, StandardCharsets.US_ASCII);
    byte[] keyBytes = encoded;
    // Text naming a PUBLIC KEY, or made only of Base64 characters and whitespace, is decoded as
    // Base64. Anything else is taken as binary X.509.
    if (text.contains("PUBLIC KEY") || text.trim().matches("[A-Za-z0-9+/=\\s]+")) {
      // Drops armour lines such as -----BEGIN PUBLIC KEY-----, and the MIME decoder skips line
      // breaks.
      keyBytes = Base64.getMimeDecoder().decode(text.replaceAll("-----[A-Z ]+-----", ""));
    }
    return KeyFactory.getInstance(RSA).generatePublic(new X509EncodedKeySpec(keyBytes));
  }

  /**
   * Decrypts Base64 text made of RSA blocks encrypted with the private key matching {@code key}.
   */
  static byte[] decrypt(String base64, PublicKey key, String transformation) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(transformation);
    // A public key in decrypt mode reverses encryption done with the matching private key.
    cipher.init(Cipher.DECRYPT_MODE, key);
    // Each call handles one block, so longer content needs one call per block.
    return cipher.doFinal(Base64.getMimeDecoder().decode(base64));
  }

  static boolean verify(byte[] data, String base64Signature, PublicKey key) throws GeneralSecurityException {
    Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
    signature.initVerify(key);
    signature.update(data);
    // MIME decoding accepts a signature split over lines.
    return signature.verify(Base64.getMimeDecoder().decode(base64Signature));
  }
}
