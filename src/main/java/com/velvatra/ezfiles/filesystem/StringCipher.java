/*
 * Turns strings into Base64 ciphertext and back: a passphrase-based AES pair and a triple-DES
 * decryption keyed by the string given to the constructor. Each of the three transforms catches
 * any failure, prints its stack trace and returns its input unchanged, so a caller receives the
 * original text rather than an exception.
 */
package com.velvatra.ezfiles.filesystem;

import android.util.Base64;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {

    /**
     * Used only by decryptDes, whose key spec needs at least 24 bytes of its UTF-8 encoding.
     */
    private String key;


    public StringCipher(String Key) {
        this.key = Key;
    }


    /**
     * The text is encoded as UTF-8, not Base64-decoded. A fresh random 16-byte salt and IV are
     * drawn per call, and the salt feeds a key derivation of 256 iterations giving a 256-bit key;
     * decryptAes must use the same two numbers.
     */
    public String encryptAes(String passphrase, String plainTextBase64) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
            byte[] salt = new byte[16];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 256, 256);
            byte[] aesKey = factory.generateSecret(spec).getEncoded();
            SecretKeySpec key = new SecretKeySpec(aesKey, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);

            byte[] ciphertext = cipher.doFinal(plainTextBase64.getBytes("UTF8"));

            // Output layout: salt (16 bytes) | IV (16 bytes) | ciphertext
            byte[] encrypted = com.velvatra.ezfiles.util.AndroidUtils.concatThreeArrays(salt, iv, ciphertext);

            // A 5-byte text pads to one 16-byte block, so 48 bytes are encoded.
            return Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plainTextBase64;
    }


    public String decryptAes(String passphrase, String ciphertextBase64) {
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEwithSHA256AND256BITAES-CBC-BC");
            byte[] salt = new byte[16];
            byte[] encrypted = Base64.decode(ciphertextBase64, Base64.DEFAULT);
            // Offsets follow the encrypt layout: salt at 0, IV at 16, ciphertext from 32; input
            // shorter than 16 bytes fails here and is returned as given.
            System.arraycopy(encrypted, 0, salt, 0, 16);

            KeySpec spec = new PBEKeySpec(passphrase.toCharArray(), salt, 256, 256);
            byte[] aesKey = factory.generateSecret(spec).getEncoded();

            SecretKeySpec key = new SecretKeySpec(aesKey, "AES/CBC/PKCS5Padding");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(encrypted, 16, 16);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            byte[] ciphertext = cipher.doFinal(encrypted, 16 + 16, encrypted.length - 16 - 16);
            return new String(ciphertext, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ciphertextBase64;

    }

    public String decryptDes(String encryptedString) {
        String s =  encryptedString;
        try {
            // ECB mode takes no IV, so the whole decoded input is ciphertext.
            DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes("UTF8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DESede");
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            byte[] encrypted = Base64.decode(encryptedString, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            byte[] plainTextBytes = cipher.doFinal(encrypted);
            s = new String(plainTextBytes, "UTF8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        return s;


    }
}
