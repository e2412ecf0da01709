/*
 * Throws a RuntimeException carrying the given message whenever the condition is false.
 */
package com.e2e.stingray.installer.base.util;

public class Assert {
    public static void isTrue(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException(message);
        }
    }
}
