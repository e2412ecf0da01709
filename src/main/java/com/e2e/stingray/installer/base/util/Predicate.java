package com.e2e.stingray.installer.base.util;

/**
 * An interface which verifies whether a given element is acceptable.
 */
public interface Predicate<T> {

    /**
     * Returns true to accept t.
     */
    boolean test(T t);
}
