/*
 * True only for a non-null string that still has characters after trim.
 */
package com.torrotro.deployit.booter.local.utils;

public class Strings {

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }
}
