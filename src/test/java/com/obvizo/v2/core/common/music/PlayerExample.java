/*
 * Shows the minimal use of MusicService and holds the helpers that MusicServiceTest imports: track
 * builds the metadata a screen would send, and play packs a playlist and an index into
 * playFromMediaId's extras. start creates the service, plays a two-track playlist through a
 * controller on its session token, and prints the foreground notification's title, text and button
 * titles.
 */
package com.obvizo.v2.core.common.music;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The README's start: MusicService created as Android creates it, a two-track playlist played
 * through a controller on its session token as the app's screens do, and the notification printed
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerExample {

    /**
     * Describes a track as the app's screens do; its media id is its section id
     */
    static MediaMetadataCompat track(String sectionId, String playlistId, String itemId, String title, String artUrl) {
        // Nulls are stored as given; a null art URL makes MusicService skip the fetch, and a null
        // section or playlist id is what MusicServiceTest uses to get no notification.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, sectionId)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, title)
                .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, title + " artist")
                .putString("__SECTION_ID__", sectionId)
                .putString("__PLAYLIST_ID__", playlistId)
                .putString("__UNFORMATTED_ID__", itemId)
                .putString("__LARGE_THUMBNAIL__", artUrl)
                .build();
    }

    /**
     * Hands a playlist to the service's session and plays the track at index
     */
    static void play(MediaControllerCompat controller, int index, MediaMetadataCompat... tracks) {
        Bundle extras = new Bundle();
        // The varargs array is copied into an ArrayList because the service reads the playlist
        // with getParcelableArrayList.
        extras.putParcelableArrayList(MusicService.EXTRA_PLAYLIST, new ArrayList<>(Arrays.asList(tracks)));
        extras.putInt(MusicService.EXTRA_PLAYLIST_INDEX, index);
        // tracks[index] is read before anything is sent, so an index outside the array fails here;
        // the service itself ignores the media id.
        controller.getTransportControls().playFromMediaId(tracks[index].getDescription().getMediaId(), extras);
        // Idling runs the session callback and the notification work queued on the main looper
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void start() {
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        play(new MediaControllerCompat(service, service.getSessionToken()), 0,
                track("10", "p1", "1", "Morning news", null), track("10", "p1", "2", "Evening news", null));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("title: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
        System.out.println("text: " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : notification.actions) {
            System.out.println("button: " + action.title);
        }
    }
}
