package com.e2e.stingray.installer.base.util;

import org.apache.commons.lang3.ArrayUtils;

public class ArrayUtil {

    /**
     * A new array of first's own component type, holding first's elements and then second's.
     */
    public static Object[] join(Object[] first, Object[] second) {
        return ArrayUtils.addAll(first, second);
    }
}
