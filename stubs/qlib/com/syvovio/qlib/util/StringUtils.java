// Stand-in for the maker's qlib library, which no registry serves: only the members that jedge calls.
package com.syvovio.qlib.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

public class StringUtils {
    private static final SecureRandom random = new SecureRandom();
    private static final String letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    public static String randomChars(int n) {
        return randomFrom(letters, n);
    }

    public static String randoNumCode(int n) {
        return randomFrom("0123456789", n);
    }

    private static String randomFrom(String chars, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) {
            s.append(chars.charAt(random.nextInt(chars.length())));
        }
        return s.toString();
    }

    /**
     * True for text with at least one non-blank character.
     */
    public static boolean isValidStr(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static boolean isNotValidStr(String s) {
        return !isValidStr(s);
    }

    /**
     * The text between the n1-th c1 and the n2-th c2 (counted from 1); null when either is absent.
     * ("/@t/x", '/', 1, '/', 2) gives "@t".
     */
    public static String getSubStrBetween(String s, char c1, int n1, char c2, int n2) {
        int start = indexOf(s, c1, n1);
        int end = indexOf(s, c2, n2);
        if (start < 0 || end <= start) {
            return null;
        }
        return s.substring(start + 1, end);
    }

    /**
     * The text after the n-th c, or after the last one when n is -1; "" when absent.
     */
    public static String getSubStrAfter(String s, char c, int n) {
        int i = n == -1 ? s.lastIndexOf(c) : indexOf(s, c, n);
        return i < 0 ? "" : s.substring(i + 1);
    }

    private static int indexOf(String s, char c, int n) {
        int i = -1;
        for (int k = 0; k < n; k++) {
            i = s.indexOf(c, i + 1);
            if (i < 0) {
                return -1;
            }
        }
        return i;
    }

    public static String getMD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            return bytesToHexString(md.digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] hexStringToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public static String bytesToHexString(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b & 0xff));
        }
        return s.toString();
    }
}
