/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, and exchanges the
 * ciphertext as Base64 text. Both methods build the key and the IV from the same UTF-8 bytes of
 * Key, so a round trip works only with one key, used on both sides, whose UTF-8 form is exactly 8
 * bytes.
 */
package com.jalnevio.mvc.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CryptoTools {
    /**
     * DES算法，解密(java)
     *
     * @param Key  长度8字节
     */
    public static String DecryptDoNet(String data, String Key) throws Exception {
        // Base64 解码
        byte[] buf = Base64.decode(data.getBytes(), Base64.DEFAULT);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        // DESKeySpec uses the first 8 bytes and throws InvalidKeyException if fewer are given.
        DESKeySpec desKeySpec = new DESKeySpec(Key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        // DES in CBC mode needs an 8-byte IV, so a 9-byte key passes DESKeySpec but is rejected by
        // init.
        IvParameterSpec iv = new IvParameterSpec(
                Key.getBytes("UTF-8"));
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        // A wrong key usually surfaces here as BadPaddingException, which propagates to the
        // caller.
        byte[] deStr = cipher.doFinal(buf);
        // Decodes with the platform default charset, which is UTF-8 on Android.
        return (new String(deStr));
    }

    /**
     * DES算法，加密(java)
     */
    public static String EncryptAsDoNet(String data, String Key) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        DESKeySpec desKeySpec = new DESKeySpec(Key.getBytes("UTF-8"));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(
                Key.getBytes("UTF-8"));
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        byte[] encryptData = cipher.doFinal(data.getBytes());
        // Base64.DEFAULT wraps lines and adds a trailing newline; for example, 8 plaintext bytes
        // pad to 16 cipher bytes, which become 24 Base64 characters plus the newline.
        return new String(Base64.encode(encryptData, Base64.DEFAULT));
    }
}
