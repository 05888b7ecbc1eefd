/*
 * Reads res/raw/settings.json once, on the first query, and keeps its gbsettings.sections object;
 * each getter looks up a section by id and reads one field from it. The file is opened through
 * GBApplication's context, so queries must come after the Application's onCreate. Unknown sections
 * give false or null instead of errors. An unreadable or misshaped file makes every query throw
 * IllegalStateException.
 */
package com.obvizo.v2.data;

import androidx.annotation.Nullable;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Per-section settings, read once from the settings file shipped with the app (res/raw/settings.json)
 */
public final class Settings {

    /**
     * Null until the first successful read, and it stays null after a failure, so the next query
     * reads the file again.
     */
    private static JSONObject sSections;

    private Settings() {
    }

    /**
     * Tells whether a section has the notification player disabled
     * @param sectionId section id
     * @return the section's setting, false for an unknown section
     */
    public static boolean getGbsettingsSectionsDisablenotificationplayer(@Nullable String sectionId) {
        JSONObject section = getSection(sectionId);
        // optBoolean gives false when the key is missing, so a section disables the player only
        // when it says so.
        return section != null && section.optBoolean("disablenotificationplayer");
    }

    /**
     * Tells whether a live section drops its buffer when stopped
     * @param sectionId section id
     * @return the section's setting, false for an unknown section
     */
    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(@Nullable String sectionId) {
        JSONObject section = getSection(sectionId);
        return section != null && section.optBoolean("livenobufferwhenstopped");
    }

    /**
     * Returns the type of a section
     * @param sectionId section id
     * @return the section's type, null for an unknown section or type
     */
    @Nullable
    public static SettingsConstants.ModuleType getGbsettingsSectionsType(@Nullable String sectionId) {
        JSONObject section = getSection(sectionId);
        if (section == null) {
            return null;
        }
        try {
            // optString gives an empty string for a missing type, and valueOf matches names
            // exactly, so a missing type, a lower-case type and an unknown type all end as null.
            return SettingsConstants.ModuleType.valueOf(section.optString("type"));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Returns a section's settings, reading the settings file the first time
     * @param sectionId section id
     * @return the section's settings, null for an unknown section
     */
    @Nullable
    private static synchronized JSONObject getSection(@Nullable String sectionId) {
        // Because the method is synchronized, concurrent first calls read the file only once.
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.settings);
                 Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
                // The file must hold a gbsettings object with a sections object inside it; if
                // either is missing, a JSONException is thrown.
                sSections = new JSONObject(scanner.next()).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (java.io.IOException | JSONException e) {
                throw new IllegalStateException("Unreadable settings file", e);
            }
        }
        // A null id gives null without a lookup.
        return sectionId == null ? null : sSections.optJSONObject(sectionId);
    }
}
