/*
 * Holds the custom scheme that begins the app's deep links; the private constructor keeps the
 * class from being instantiated.
 */
package com.obvizo.v2;

/**
 * Constants shared by the whole app
 */
public final class CommonConstants {

    /** Custom scheme of the app's internal deep links */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "obvizo://";

    private CommonConstants() {
    }
}
