package com.jalravia.security.utils;

import java.security.SecureRandom;

public class CaptchaUtils {

    // Letters and digits that cannot be mistaken for each other when read (no 0/O, 1/I/L).
    private static final String CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * Random code of the given length, in upper case.
     */
    public static String generatePassword(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
