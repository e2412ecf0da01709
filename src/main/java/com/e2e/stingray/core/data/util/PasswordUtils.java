package com.e2e.stingray.core.data.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * The encoding of stored passwords, written after a '#' in server.properties and services.xml.
 */
public class PasswordUtils {

    public static String encode(String password) {
        return Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String encoded) {
        return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
    }
}
