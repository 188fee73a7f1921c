/*
 * Encrypts and decrypts strings with Triple DES (DESede, ECB mode, PKCS5 padding) through the
 * standard Cipher API. Keys are raw bytes, or the UTF-8 bytes of a string key. Ciphertext is moved
 * as Base64 without line breaks or as lowercase hex. Any cipher failure is printed and turns into
 * a null result, which the string helpers pass on as null.
 */
package com.quavazo.mynews360.logic;

import android.util.Base64;

import java.nio.charset.Charset;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TripleDes
{
    public static String decryptFromBase64(String encrypted_B64, String key)
    {
        byte[] bytesKey = key.getBytes(Charset.forName("UTF-8"));

        // Invalid Base64 is not caught here, unlike cipher errors, which make decrypt return null.
        byte[] decrypted = decrypt(Base64.decode(encrypted_B64, Base64.NO_WRAP), bytesKey);
        if (decrypted == null)
            return null;

        // The plaintext bytes are turned into a String with the platform default charset, while
        // encrypt always uses UTF-8.
        return new String(decrypted);
    }

    public static String encryptToBase64(String decrypted, String key)
    {
        byte[] bytesKey = key.getBytes(Charset.forName("UTF-8"));

        byte[] encrypted = encrypt(decrypted, bytesKey);
        if (encrypted == null)
            return null;
        else
        {
            encrypted = Base64.encode(encrypted, Base64.NO_WRAP);
            return new String(encrypted);
        }
    }

    public static String encryptToHex(String decrypted, byte[] bkey)
    {
        StringBuilder hexString = new StringBuilder();

        byte[] encrypted = encrypt(decrypted, bkey);
        if (encrypted == null)
            return null;
        else
        {
            for (int i = 0; i < encrypted.length; i++)
                hexString.append(String.format("%02x", encrypted[i]));
            return hexString.toString();
        }
    }

    /**
     * Returns null instead of throwing on a bad key length, wrong padding or a wrong key.
     */
    public static byte[] decrypt(byte[] encrypted, byte[] keyString)
    {
        byte[] output = null;
        try
        {
            // wrap key data in a key spec to pass to cipher
            SecretKeySpec key = new SecretKeySpec(keyString, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key);
            output = cipher.doFinal(encrypted);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return output;
    }

    public static byte[] encrypt(String decrypted, byte[] keyString)
    {
        byte[] output = null;
        try
        {
            // wrap key data in a key spec to pass to cipher
            SecretKeySpec key = new SecretKeySpec(keyString, "DESede");
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            // Padding makes the output a multiple of 8 bytes: 5 UTF-8 bytes of input give 8 bytes,
            // and 8 bytes give 16.
            output = cipher.doFinal(decrypted.getBytes("UTF-8"));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return output;
    }
}
