package com.welrovan.smart.android.beta.lock.pattern;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Turns a drawn pattern into the text stored in the settings: the SHA-1, in lowercase hex, of one
 * byte per cell (row * 3 + column) in drawing order.
 */
public final class LockPatternUtils {
    private LockPatternUtils() {
    }

    public static String patternToSha1(List<LockPatternView.Cell> pattern) {
        if (pattern == null) return "";
        byte[] bytes = new byte[pattern.size()];
        for (int i = 0; i < pattern.size(); i++) {
            LockPatternView.Cell cell = pattern.get(i);
            bytes[i] = (byte) (cell.getRow() * LockPatternView.SIZE + cell.getColumn());
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(bytes);
            StringBuilder sb = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                sb.append(String.format("%02x", b & 0xFF));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }
}
