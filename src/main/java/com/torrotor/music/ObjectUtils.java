/*
 * Holds one static helper: a null-safe equality used to compare playlist ids.
 */
package com.torrotor.music;

final class ObjectUtils {

    private ObjectUtils() {}

    /**
     * Null-safe equality: two nulls are equal.
     */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
