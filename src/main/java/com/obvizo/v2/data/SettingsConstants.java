/*
 * Holds the section types; Settings maps a section's type string to ModuleType by exact,
 * case-sensitive name.
 */
package com.obvizo.v2.data;

/**
 * Constants of the app's settings
 */
public final class SettingsConstants {

    private SettingsConstants() {
    }

    /**
     * Type of a section
     */
    public enum ModuleType {
        SOUND,
        LIVE
    }
}
