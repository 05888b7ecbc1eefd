/*
 * Drives MusicService end to end under Robolectric: setUp creates the service and a controller on
 * its session token, play hands a playlist in through that controller, and the helpers read the
 * posted notification and fire its buttons' pending intents. Time is moved with the paused main
 * looper, which also advances the clock getPosition reads, so a position of 5000 ms after idle(5)
 * is exact. Settings come from the shipped settings.json, whose sections 10, 20, 30 and 40 carry
 * the values these tests rely on.
 */
package com.obvizo.v2.core.common.music;

import static com.obvizo.v2.core.common.music.PlayerExample.track;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * The music notification's jobs, run through MusicService as Android and the app's screens run it
 */
@RunWith(RobolectricTestRunner.class)
public class MusicServiceTest {

    private ServiceController<MusicService> mServiceController;
    private MusicService mService;
    private MediaControllerCompat mController;

    /**
     * The service is created but not started, and the controller reaches its session callback
     * through the shadows that robolectric.properties registers.
     */
    @Before
    public void setUp() {
        mServiceController = Robolectric.buildService(MusicService.class).create();
        mService = mServiceController.get();
        mController = new MediaControllerCompat(mService, mService.getSessionToken());
    }

    private void play(int index, MediaMetadataCompat... tracks) {
        PlayerExample.play(mController, index, tracks);
    }

    /**
     * Advancing the paused main looper also moves SystemClock, so playing time passes by exactly
     * the given seconds.
     */
    private static void idle(long seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Returns null when nothing is posted under that id, as the destroy test expects.
     */
    private Notification shown() {
        return shadowOf(mService.getSystemService(NotificationManager.class)).getNotification(103);
    }

    /**
     * Joins the button titles in order, giving for example Pause,Next.
     */
    private String buttons() {
        StringBuilder labels = new StringBuilder();
        for (Notification.Action action : shown().actions) {
            labels.append(labels.length() == 0 ? "" : ",").append(action.title);
        }
        return labels.toString();
    }

    /**
     * Idling after send lets the broadcast and the session callback run before the caller asserts;
     * a missing label fails with the buttons that are shown.
     */
    private void press(String label) throws Exception {
        for (Notification.Action action : shown().actions) {
            if (label.contentEquals(action.title)) {
                action.actionIntent.send();
                idle(0);
                return;
            }
        }
        fail("no button " + label + " in " + buttons());
    }

    /**
     * Two tracks: index 0 offers Pause,Next and index 1 offers Previous,Pause, which follows the
     * skip actions that setState allows.
     */
    @Test
    public void playbackShowsTheTrackWithTheButtonsItsPlaceAllows() {
        play(0, track("10", "p1", "1", "First", null), track("10", "p1", "2", "Second", null));
        Notification notification = shadowOf(mService).getLastForegroundNotification();
        assertEquals("media_channel", notification.getChannelId());
        assertEquals(NotificationManager.IMPORTANCE_LOW, mService.getSystemService(NotificationManager.class)
                .getNotificationChannel("media_channel").getImportance());
        assertEquals("First", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("First artist", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Pause,Next", buttons());
        play(1, track("10", "p1", "1", "First", null), track("10", "p1", "2", "Second", null));
        assertEquals("Previous,Pause", buttons());
    }

    /**
     * A missing playlist id, a missing section id and section 30, whose settings disable the
     * player, each leave the service out of the foreground.
     */
    @Test
    public void noNotificationWithoutIdsOrWhenTheSectionDisablesIt() {
        play(0, track("10", null, "1", "No playlist", null));
        play(0, track(null, "p1", "1", "No section", null));
        play(0, track("30", "p1", "1", "Disabled", null));
        assertNull(shadowOf(mService).getLastForegroundNotification());
    }

    /**
     * Section 20 is LIVE, so its first button carries the stop icon and the notification shows no
     * chronometer.
     */
    @Test
    public void liveSectionShowsStopAndNoChronometer() {
        play(0, track("20", "p2", "1", "Live", null));
        assertEquals(R.drawable.ic_stop_white_24dp, shown().actions[0].getIcon().getResId());
        assertFalse(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
    }

    /**
     * The button titles change with the state: after Pause the first one reads Play, and Next and
     * Previous move the shown title between the tracks.
     */
    @Test
    public void buttonsDrivePlayback() throws Exception {
        play(0, track("10", "p1", "1", "First", null), track("10", "p1", "2", "Second", null));
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_PAUSED, mController.getPlaybackState().getState());
        assertEquals("Play,Next", buttons());
        press("Play");
        assertEquals(PlaybackStateCompat.STATE_PLAYING, mController.getPlaybackState().getState());
        press("Next");
        assertEquals("Second", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Previous,Pause", buttons());
        press("Previous");
        assertEquals("First", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Section 20 sets livenobufferwhenstopped, so pausing it after 5 s ends STOPPED at 0; section
     * 40 ends STOPPED at 5000, which is 0 plus 5000 ms of elapsed time, and leaves the foreground
     * while its notification stays shown.
     */
    @Test
    public void liveStopResetsOrStopsAsSettingsSay() throws Exception {
        play(0, track("10", "p1", "1", "Not live", null));
        play(0, track("20", "p2", "1", "No buffer", null));
        idle(5);
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        assertEquals(0, mController.getPlaybackState().getPosition());
        play(0, track("40", "p3", "1", "Buffered", null));
        idle(5);
        press("Pause");
        assertEquals(PlaybackStateCompat.STATE_STOPPED, mController.getPlaybackState().getState());
        assertEquals(5000, mController.getPlaybackState().getPosition());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertEquals("Buffered", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * After 90 s of play, a pause and a resume, the notification's when lies about 90 s back, so
     * the chronometer continues from the position; Next updates that single notification instead
     * of adding another.
     */
    @Test
    public void notificationFollowsTheSession() throws Exception {
        play(0, track("10", "p1", "1", "First", null), track("10", "p1", "2", "Second", null));
        idle(90);
        press("Pause");
        press("Play");
        long played = System.currentTimeMillis() - shown().when;
        assertTrue(shown().extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER));
        assertTrue(played + " ms", played >= 90000 && played < 95000);
        press("Next");
        assertEquals(1, shadowOf(mService.getSystemService(NotificationManager.class)).size());
        assertEquals("Second", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    /**
     * Tapping opens SplashscreenActivity with the section and item ids in the link; with no item
     * id, the data string is expected to be empty.
     */
    @Test
    public void tapOpensTheAppAtTheTrack() throws Exception {
        play(0, track("10", "p1", "345", "First", null));
        shown().contentIntent.send();
        Intent opened = shadowOf(mService.getApplication()).getNextStartedActivity();
        assertEquals(SplashscreenActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("obvizo://#!section=10&item=345", opened.getDataString());
        play(0, track("10", "p1", null, "No item", null));
        shown().contentIntent.send();
        assertEquals("", shadowOf(mService.getApplication()).getNextStartedActivity().getDataString());
    }

    /**
     * A 3 by 2 PNG behind a file URI is fetched by the cache's worker; the loop waits up to 100
     * times 20 ms for it to be cached, the extra 50 ms lets the main-thread post be queued, and
     * idle(0) runs the listener that rebuilds the icon. An unreadable URL and no URL are each
     * expected to give a different fixed pixel colour.
     */
    @Test
    public void albumArtIsTheLargeIcon() throws Exception {
        File art = File.createTempFile("art", ".png");
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", art);
        String url = art.toURI().toString();
        play(0, track("10", "p1", "1", "Art", url));
        for (int i = 0; i < 100 && AlbumArtCache.getInstance().getBigImage(url) == null; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(50);
        idle(0);
        assertEquals(3, largeIcon().getWidth());
        play(0, track("10", "p1", "1", "Unreadable", url + ".missing"));
        assertEquals(0xFF5A8CE6, largeIcon().getPixel(24, 24));
        play(0, track("10", "p1", "1", "None", null));
        assertEquals(0xFF285AAA, largeIcon().getPixel(24, 24));
    }

    private Bitmap largeIcon() {
        return shown().getLargeIcon().getBitmap();
    }

    /**
     * Destroying removes the notification, ends the foreground and leaves no receiver for the
     * pause action.
     */
    @Test
    public void destroyRemovesTheNotification() {
        play(0, track("10", "p1", "1", "First", null));
        mServiceController.destroy();
        assertNull(shown());
        assertTrue(shadowOf(mService).isForegroundStopped());
        assertFalse(shadowOf(mService.getApplication()).hasReceiverForIntent(new Intent("com.obvizo.uniformedia1.pause")));
    }

    /**
     * Unknown section 99 gives null for the type and false for the flag.
     */
    @Test
    public void settingsComeFromTheShippedFile() {
        assertEquals(SettingsConstants.ModuleType.LIVE, Settings.getGbsettingsSectionsType("20"));
        assertTrue(Settings.getGbsettingsSectionsLivenobufferwhenstopped("20"));
        assertTrue(Settings.getGbsettingsSectionsDisablenotificationplayer("30"));
        assertEquals(SettingsConstants.ModuleType.SOUND, Settings.getGbsettingsSectionsType("10"));
        assertNull(Settings.getGbsettingsSectionsType("99"));
        assertFalse(Settings.getGbsettingsSectionsDisablenotificationplayer("99"));
    }
}
