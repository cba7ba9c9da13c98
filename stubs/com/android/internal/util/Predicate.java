package com.android.internal.util;

/**
 * Stand-in for the host's hidden Predicate, which ACRA 4.9.2 uses and Robolectric's Android 15
 * no longer has: a test on one value.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
