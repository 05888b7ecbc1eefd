/*
 * Holds small static checks: isStringValid rejects null, empty and whitespace-only strings such as
 * two spaces, which trim reduces to nothing, and hasOreo_API26 compares the running SDK level with
 * API 26.
 */
package com.obvizo.v2.core.common.utils;

import android.os.Build;

/**
 * General helpers
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Tells whether a string holds something
     * @param value the string to check
     * @return true if the string is not null and not blank
     */
    public static boolean isStringValid(String value) {
        return value != null && !value.trim().isEmpty();
    }

    /**
     * Tells whether the device runs Android 8 (API 26) or later
     * @return true from API 26
     */
    public static boolean hasOreo_API26() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
