/*
 * Encrypts and decrypts strings with AES under a key derived by PBKDF2 from a caller-given seed,
 * and converts between bytes and uppercase hex. encrypt derives the key, encrypts the text's
 * default-charset bytes and returns hex; decrypt parses the hex, decrypts with a key derived the
 * same way and rebuilds the string. A round trip therefore needs the same seed on both sides. The
 * hex helpers and getRandomString are public and usable on their own.
 */
package com.service.common.security;

import com.service.base.sStrings;

import java.math.BigInteger;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SimpleCrypto {

    /**
     * Digits indexed by nibble value, which makes appendHex emit uppercase hex.
     */
    private final static String HEX = "0123456789ABCDEF";
    /**
     * Fixed PBKDF2 password; with it fixed, the seed passed in as salt alone decides which key is
     * derived.
     */
    private final static char[] password = {
            'c', 'h', 'a', 'n', 'g', 'e', 'm', 'e'
    };

    public static String encrypt(String seed, String cleartext) throws Exception {
        byte[] rawKey = getRawKey(seed);
        byte[] result = encrypt(rawKey, cleartext.getBytes());
        return toHex(result);
    }

    /**
     * Returns null for input that sStrings.isEmpty accepts, instead of attempting to decrypt it.
     */
    public static String decrypt(String seed, String encrypted) throws Exception {
        if (sStrings.isEmpty(encrypted))
            return null;
        byte[] rawKey = getRawKey(seed);
        byte[] enc = toByte(encrypted);
        byte[] result = decrypt(rawKey, enc);
        return new String(result);
    }

    private static byte[] getRawKey(String seed) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        // 1000 rounds of HMAC-SHA1 with a 256-bit output give a 32-byte key, so the cipher runs as
        // AES-256.
        PBEKeySpec spec = new PBEKeySpec(password, seed.getBytes(), 1000, 256);
        SecretKey key = factory.generateSecret(spec);
        byte[] raw = key.getEncoded();
        return raw;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        // decrypt requests the same "AES" transformation; both must match for a round trip to
        // work.
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }

    /**
     * Reads two hex digits per byte, e.g. "FF" parses to 255 and byteValue wraps it to -1; with an
     * odd length the last digit is dropped, so "ABC" gives one byte, and a non-hex pair throws
     * NumberFormatException.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length() / 2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16).byteValue();
        return result;
    }

    /**
     * A null array returns an empty string; otherwise each byte becomes two characters.
     */
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // High nibble first; the 0x0f masks undo sign extension, so byte -1 becomes "FF" rather
        // than an out-of-range index.
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    public static String getRandomString() {
        SecureRandom random = new SecureRandom();
        // 130 random bits in base 32 need at most 26 digits (130 / 5); a value with leading zero
        // bits gives a shorter string.
        return new BigInteger(130, random).toString(32);
    }

}
