/*
 * Runs a media session whose callback is the player: a controller's playFromMediaId hands in a
 * playlist through its extras, play publishes the chosen track's metadata, and setState records
 * the state and position, publishes them with the allowed skip actions and asks
 * MusicNotificationManager for the notification of the track's section and playlist. No timer
 * ticks the position; it is kept as a base position plus the elapsed realtime since the last state
 * change, so every transition has to go through setState to rebase it. Every path except a new
 * playlist first checks that a track is loaded, with mIndex >= 0.
 */
package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.obvizo.v2.core.common.music.utils.AlbumArtCache;

import java.util.ArrayList;
import java.util.List;

/**
 * Service owning the media session: it plays the playlist handed to its session and shows the
 * music notification. There is no audio output here: the session's playback state is the playback.
 */
public class MusicService extends Service {

    /** Key, in playFromMediaId's extras, of the playlist: an ArrayList of MediaMetadataCompat */
    public static final String EXTRA_PLAYLIST = "com.obvizo.v2.music.PLAYLIST";
    /** Key, in playFromMediaId's extras, of the index of the track to start with */
    public static final String EXTRA_PLAYLIST_INDEX = "com.obvizo.v2.music.PLAYLIST_INDEX";

    private MediaSessionCompat mSession;
    private MusicNotificationManager mNotificationManager;

    /**
     * Playlist from the last playFromMediaId that carried a non-empty one; a new playlist replaces
     * it whole.
     */
    private List<MediaMetadataCompat> mPlaylist = new ArrayList<>();
    /**
     * Index of the loaded track in mPlaylist, -1 until the first playlist arrives; the callbacks
     * and the art listener check it before reading mPlaylist.
     */
    private int mIndex = -1;

    /**
     * Last state passed to setState; getPosition only extrapolates while it is STATE_PLAYING.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /** Time played in the current track up to mStateTime */
    private long mPosition;
    /** Elapsed realtime of the last state change */
    private long mStateTime;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, "MusicService");
        mSession.setCallback(new SessionCallback());
        mSession.setActive(true);
        try {
            // A RemoteException from the manager's constructor is rethrown unchecked, so creation
            // fails and the service never runs without a notification manager.
            mNotificationManager = new MusicNotificationManager(this);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Binding is refused; controllers reach the player through the token from getSessionToken, not
     * through a binder.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // The notification is stopped first and the session released after it, because a released
        // session can no longer be used.
        mNotificationManager.stopNotification();
        mSession.release();
        super.onDestroy();
    }

    /**
     * Returns the token of the service's media session
     * @return the session token
     */
    public MediaSessionCompat.Token getSessionToken() {
        return mSession.getSessionToken();
    }

    /**
     * Takes the service into the foreground
     * @param id notification id
     * @param notification the notification shown while in the foreground
     */
    public void startForegroundForMusicService(int id, Notification notification) {
        startForeground(id, notification);
    }

    /**
     * Takes the service out of the foreground
     * @param removeNotification whether the notification is removed too
     */
    public void stopForegroundForMusicService(boolean removeNotification) {
        // STOP_FOREGROUND_DETACH leaves the notification posted but no longer tied to the service;
        // the live-section test expects the stopped track still shown after leaving the
        // foreground.
        stopForeground(removeNotification ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
    }

    /**
     * Plays a track of the playlist from its start, fetching its art if it is not cached yet
     * @param index index of the track in the playlist
     */
    private void play(int index) {
        // mIndex is set before setMetadata and setState because setState reads the track through
        // it; an index outside the playlist throws IndexOutOfBoundsException at get.
        mIndex = index;
        final MediaMetadataCompat track = mPlaylist.get(index);
        mSession.setMetadata(track);
        String artUrl = track.getString(MusicNotificationManager.CUSTOM_METADATA_LARGE_THUMBNAIL);
        // Art is fetched only for a non-empty URL that is not cached yet; playing the same
        // uncached track twice starts two fetches.
        if (!TextUtils.isEmpty(artUrl) && AlbumArtCache.getInstance().getBigImage(artUrl) == null) {
            // The listener checks that the same track object is still loaded, so art that arrives
            // after a skip or a new playlist changes nothing.
            AlbumArtCache.getInstance().fetch(artUrl, (url, bitmap) -> {
                // Setting the metadata again rebuilds the notification with the art.
                if (mIndex >= 0 && mPlaylist.get(mIndex) == track) {
                    mSession.setMetadata(track);
                }
            });
        }
        // Every play starts at position 0 in STATE_PLAYING, and this call also refreshes the
        // notification.
        setState(PlaybackStateCompat.STATE_PLAYING, 0);
    }

    /**
     * Returns the time played in the current track
     * @return the position, in milliseconds
     */
    private long getPosition() {
        // Example: resumed at 5000 ms, it returns 8000 after 3000 ms of elapsed realtime; paused
        // or stopped, it returns the stored 5000 unchanged.
        return mState == PlaybackStateCompat.STATE_PLAYING
                ? mPosition + SystemClock.elapsedRealtime() - mStateTime : mPosition;
    }

    /**
     * Sets the playback state on the session and updates the notification
     * @param state the PlaybackStateCompat state
     * @param position the time played in the current track
     */
    private void setState(int state, long position) {
        // Position and time are stored together, and mStateTime is also the update time sent to
        // controllers, so both extrapolate from the same base.
        mState = state;
        mPosition = position;
        mStateTime = SystemClock.elapsedRealtime();
        long actions = PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_STOP;
        // With two tracks, index 0 allows only next and index 1 only previous, which gives the
        // buttons Pause,Next and Previous,Pause; a single track allows neither.
        if (mIndex > 0) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        if (mIndex < mPlaylist.size() - 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
        }
        // Speed 1 while playing and 0 otherwise tells controllers whether the position moves on
        // from the update time.
        mSession.setPlaybackState(new PlaybackStateCompat.Builder().setActions(actions)
                .setState(state, position, state == PlaybackStateCompat.STATE_PLAYING ? 1f : 0f, mStateTime)
                .build());
        // Callers must have loaded a track, since an mIndex of -1 would throw here; every state
        // change asks the manager again with the track's section and playlist ids, which may be
        // null.
        MediaMetadataCompat track = mPlaylist.get(mIndex);
        mNotificationManager.startNotification(track.getString(MusicNotificationManager.CUSTOM_METADATA_SECTION_ID),
                track.getString(MusicNotificationManager.CUSTOM_METADATA_PLAYLIST_ID));
    }

    /**
     * The player: answers the session's transport controls
     */
    private class SessionCallback extends MediaSessionCompat.Callback {

        /**
         * The media id is ignored and only the extras count: a non-empty playlist replaces the
         * current one and plays EXTRA_PLAYLIST_INDEX, 0 when absent; without one, the loaded track
         * resumes from its position, and with nothing loaded the call does nothing.
         */
        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            ArrayList<MediaMetadataCompat> playlist = extras == null ? null
                    : extras.getParcelableArrayList(EXTRA_PLAYLIST);
            if (playlist != null && !playlist.isEmpty()) {
                mPlaylist = playlist;
                play(extras.getInt(EXTRA_PLAYLIST_INDEX));
            } else if (mIndex >= 0) {
                setState(PlaybackStateCompat.STATE_PLAYING, getPosition());
            }
        }

        @Override
        public void onPause() {
            // Pause, stop and reset do nothing until a track is loaded; pause and stop keep the
            // position, while reset stops at 0.
            if (mIndex >= 0) {
                setState(PlaybackStateCompat.STATE_PAUSED, getPosition());
            }
        }

        @Override
        public void onStop() {
            if (mIndex >= 0) {
                setState(PlaybackStateCompat.STATE_STOPPED, getPosition());
            }
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            // Only the reset action is handled; any other custom action is ignored.
            if (MusicNotificationManager.ACTION_RESET.equals(action) && mIndex >= 0) {
                setState(PlaybackStateCompat.STATE_STOPPED, 0);
            }
        }

        @Override
        public void onSkipToNext() {
            // Skips stop at the ends of the playlist instead of wrapping, and each one restarts
            // the new track at 0.
            if (mIndex >= 0 && mIndex < mPlaylist.size() - 1) {
                play(mIndex + 1);
            }
        }

        @Override
        public void onSkipToPrevious() {
            if (mIndex > 0) {
                play(mIndex - 1);
            }
        }
    }
}
