/*
 * Thin static helpers over String and the commons-lang RandomStringUtils, for null checks, random
 * strings and joining.
 */
package com.e2e.stingray.installer.base.util;

import java.util.List;

import org.apache.commons.lang3.RandomStringUtils;

public class StringUtil {

    /**
     * A string of only spaces counts as not empty.
     */
    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }

    /**
     * A random string of the given length, drawn from letters, digits or both.
     */
    public static String random(int length, boolean letters, boolean numbers) {
        return RandomStringUtils.random(length, letters, numbers);
    }

    public static String join(String separator, String... parts) {
        return String.join(separator, parts);
    }

    public static String join(String separator, List<String> parts) {
        return String.join(separator, parts);
    }
}
