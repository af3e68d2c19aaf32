/*
 * Decrypts byte arrays with AES under the key given at construction and a caller-chosen
 * transformation. Each decrypt call gets and initialises a fresh Cipher, so no cipher state
 * carries between calls.
 */
package chen;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 解密（只解密，项目中没有加密的地方）。
 */
public final class AesCipher {
  private final SecretKeySpec key;
  private final String transformation;

  public AesCipher(byte[] key, String transformation) {
    this.key = new SecretKeySpec(key, "AES");
    this.transformation = transformation;
  }

  public byte[] decrypt(byte[] data) throws GeneralSecurityException {
    Cipher cipher = Cipher.getInstance(transformation);
    cipher.init(Cipher.DECRYPT_MODE, key);
    return cipher.doFinal(data);
  }
}
