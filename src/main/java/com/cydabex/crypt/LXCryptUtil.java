package com.cydabex.crypt;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LXCryptUtil {
    /**
     * The MD5 digest of the string's UTF-8 bytes as 32 lower-case hex digits.
     */
    public static String MD5HashString(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // Signum 1 keeps the digest non-negative, and %032x restores leading zeros that BigInteger
        // drops, so the result is always 32 digits.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
