package com.e2e.stingray.installer.base.util;

/**
 * Two values held together, such as a template placeholder and its replacement.
 */
public class Pair<A, B> {
    private final A first;
    private final B second;

    public Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public A getFirst() {
        return first;
    }

    public B getSecond() {
        return second;
    }
}
