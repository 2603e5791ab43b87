/*
 * Turns a boolean into its text form, "true" or "false".
 */
package com.torrotro.deployit.core.rest.xml;

public class Converters {

    public static String bool(boolean value) {
        return Boolean.toString(value);
    }
}
