/*
 * Adds FLAG_IMMUTABLE to PendingIntent flags on API 23 and later, where the flag exists; on older
 * releases the flags pass through unchanged, so FLAG_UPDATE_CURRENT alone stays alone on API 22.
 */
package com.obvizo.v2.core.common.utils;

import android.app.PendingIntent;
import android.os.Build;

/**
 * Helpers for intents and pending intents
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * Returns the flags of a PendingIntent with the mutability that Android 12 and later require
     * @param flags the PendingIntent flags wanted
     * @return the flags plus {@link PendingIntent#FLAG_IMMUTABLE} from API 23
     */
    public static int getPendingIntentFlags(int flags) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? flags | PendingIntent.FLAG_IMMUTABLE : flags;
    }
}
