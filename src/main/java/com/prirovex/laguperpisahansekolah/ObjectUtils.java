/*
 * Null-safe equality: two nulls are equal, null never equals a non-null value, and otherwise
 * a.equals(b) decides.
 */
package com.prirovex.laguperpisahansekolah;

public class ObjectUtils {
    public static boolean equals(Object a, Object b) {
        return (a == null) ? (b == null) : a.equals(b);
    }
}
