package com.obvizo.v2.core.common.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.RemoteException;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;
import com.obvizo.v2.core.common.activities.SplashscreenActivity;
import com.obvizo.v2.core.common.music.utils.AlbumArtCache;
import com.obvizo.v2.core.common.utils.IntentUtils;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;

/**
 * Class controlling the music notification
 */
public class MusicNotificationManager extends BroadcastReceiver {

    /**
     * The same id is used for the foreground start, for notify and for cancel, so metadata updates
     * replace the foreground notification in place.
     */
    private static final int NOTIFICATION_ID = 103;
    private static final int REQUEST_CODE = 100;

    private static final String ACTION_PAUSE = "com.obvizo.uniformedia1.pause";
    private static final String ACTION_PLAY = "com.obvizo.uniformedia1.play";
    private static final String ACTION_STOP = "com.obvizo.uniformedia1.stop";
    private static final String ACTION_PREVIOUS = "com.obvizo.uniformedia1.prev";
    private static final String ACTION_NEXT = "com.obvizo.uniformedia1.next";
    static final String ACTION_RESET = "ACTION_RESET";

    static final String CUSTOM_METADATA_SECTION_ID = "__SECTION_ID__";
    static final String CUSTOM_METADATA_PLAYLIST_ID = "__PLAYLIST_ID__";
    private static final String CUSTOM_METADATA_TRACK_INT_ID = "__UNFORMATTED_ID__";
    static final String CUSTOM_METADATA_LARGE_THUMBNAIL = "__LARGE_THUMBNAIL__";

    private final MusicService mMusicService;

    private MediaSessionCompat.Token mSessionToken;
    private MediaControllerCompat mController;
    private MediaControllerCompat.TransportControls mTransportControls;

    private PlaybackStateCompat mPlaybackState;
    private MediaMetadataCompat mMetadata;

    private final int mNotificationColor;

    private NotificationManagerCompat mNotificationManager;

    private final PendingIntent mPauseIntent;
    private final PendingIntent mPlayIntent;
    private final PendingIntent mStopIntent;
    private final PendingIntent mPreviousIntent;
    private final PendingIntent mNextIntent;

    private boolean mNotificationDisplayed;

    private String mSectionId;
    private String mPlaylistId;

    private boolean mIsLiveStream;
    

    /**
     * Constructor
     * @param service {@link MusicService}
     */
    public MusicNotificationManager(@NonNull MusicService service) throws RemoteException{
        mMusicService = service;
        // mController and mTransportControls exist only if the service already has a session token
        // here. Later calls dereference them without a check.
        updateSessionToken();
        mNotificationColor = Color.DKGRAY;

        mNotificationManager = NotificationManagerCompat.from(service);

        String pkg = mMusicService.getPackageName();
        // All five broadcasts share REQUEST_CODE but differ by action, so they stay distinct
        // PendingIntents. FLAG_CANCEL_CURRENT replaces any earlier one with the same action, and
        // setPackage keeps delivery inside this package, which the not-exported receiver requires.
        final int flags = IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_CANCEL_CURRENT);

        mPauseIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PAUSE).setPackage(pkg), flags);
        mPlayIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PLAY).setPackage(pkg), flags);
        mStopIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_STOP).setPackage(pkg), flags);
        mPreviousIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_PREVIOUS).setPackage(pkg), flags);
        mNextIntent = PendingIntent.getBroadcast(mMusicService, REQUEST_CODE,
                new Intent(ACTION_NEXT).setPackage(pkg), flags);

        // Cancels every notification this package has posted, not only NOTIFICATION_ID.
        mNotificationManager.cancelAll();
    }

    /**
     * Start display the notification
     * @param sectionId section id
     * @param playlistId playlist id
     */
    public void startNotification(@Nullable String sectionId, @Nullable String playlistId) {

        // Both ids are required; either null means nothing is shown.
        if (sectionId == null || playlistId == null) {
            return;
        }

        // Sections with the notification player disabled get no notification.
        if(Settings.getGbsettingsSectionsDisablenotificationplayer(sectionId)) {
            return;
        }

        mMetadata = mController.getMetadata();
        mPlaybackState = mController.getPlaybackState();

        String shownPlaylistId = mPlaylistId;
        //Get the notification to be displayed
        Notification notification = createNotification();

        // createNotification has just overwritten mPlaylistId and mIsLiveStream from the current
        // metadata, so this comparison is against the playlist id shown before, and the filter
        // below relies on the fresh mIsLiveStream value.
        if ((!mNotificationDisplayed || !playlistId.equals(shownPlaylistId)) && notification != null) {
            //The callback is registered only if the notification isn't displayed yet or the playlist changed
            mController.registerCallback(mCb);
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_NEXT);
            // Live streams register ACTION_STOP instead of ACTION_PAUSE, matching
            // addPlayPauseAction, which gives live streams mStopIntent on the playing button.
            filter.addAction(mIsLiveStream ? ACTION_STOP : ACTION_PAUSE);
            filter.addAction(ACTION_PLAY);
            filter.addAction(ACTION_PREVIOUS);
            //Register this BroadcastReceiver to listen to intents with the same name
            ContextCompat.registerReceiver(mMusicService, this, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        }

        if (notification != null) {
            mNotificationDisplayed = true;
            mMusicService.startForegroundForMusicService(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Creates the notification channel and returns its identifier
     * @param channelId identifier of the notification channel
     * @param channelName name of the notification channel
     */
    private String createNotificationChannel(String channelId, String channelName){
        // IMPORTANCE_LOW channel: shown, without sound. Re-creating an existing channel id does not
        // reset its importance.
        NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager notificationManager = (NotificationManager) GBApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(notificationChannel);
        return channelId;
    }

    /**
     * Stops the notification
     */
    public void stopNotification() {
        // Clearing the flag first makes repeated calls no-ops.
        if (mNotificationDisplayed) {
            mNotificationDisplayed = false;
            mController.unregisterCallback(mCb);
            mMusicService.stopForegroundForMusicService(true);
            // Cancelling sits inside the try only so the unregister failure below can be ignored.
            try {
                mNotificationManager.cancel(NOTIFICATION_ID);
                mMusicService.unregisterReceiver(this);
            } catch (IllegalArgumentException ex) {
                // ignore if the receiver is not registered.
            }
        }
    }

    /**
     * Sets the started value: true if the notification is displayed
     * @param started whether the notification is displayed
     */
    public void setStarted(boolean started) {
        // Changes only the flag; no callback or receiver is registered or removed here.
        mNotificationDisplayed = started;
    }

    /**
     * BroadcastReceiver of the notification
     * @param context current context
     * @param intent intent to be treated
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        switch (action) {
            case ACTION_PAUSE:
                mTransportControls.pause();
                break;
            case ACTION_PLAY:
                final String mediaId
                        = mMetadata.getDescription().getMediaId();

                // A null or invalid media id makes Play do nothing.
                if (Utils.isStringValid(mediaId)) {
                    mTransportControls.playFromMediaId(mediaId, null);
                }
                break;
            case ACTION_NEXT:
                mTransportControls.skipToNext();
                break;
            case ACTION_PREVIOUS:
                mTransportControls.skipToPrevious();
                break;
            case ACTION_STOP:
                // mSectionId comes from the most recent createNotification.
                if(Settings.getGbsettingsSectionsLivenobufferwhenstopped(mSectionId)) {
                    mTransportControls.sendCustomAction(ACTION_RESET, null);
                } else {
                    mTransportControls.stop();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Callback for the media session
     */
    private final MediaControllerCompat.Callback mCb = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(@NonNull PlaybackStateCompat state) {
            mPlaybackState = state;
            // Drops foreground status but keeps the notification (false). Playback state changes
            // alone do not rebuild the notification; only metadata changes do.
            if (state.getState() == PlaybackStateCompat.STATE_STOPPED ||
                    state.getState() == PlaybackStateCompat.STATE_NONE) {
                mMusicService.stopForegroundForMusicService(false);
            }
        }

        @Override
        public void onMetadataChanged(@NonNull MediaMetadataCompat metadata) {
            mMetadata = metadata;
            Notification notification = createNotification();
            if (notification != null) {
                mNotificationManager.notify(NOTIFICATION_ID, notification);
            }
        }

        @Override
        public void onSessionDestroyed() {
            super.onSessionDestroyed();
            try {
                // Picks up the service's new session token, if any; a RemoteException leaves the
                // current controller in place.
                updateSessionToken();
            } catch (RemoteException e) {}
        }
    };

    /**
     * Updates the session token + register the session callback
     */
    private void updateSessionToken() throws RemoteException {
        MediaSessionCompat.Token freshToken = mMusicService.getSessionToken();
        // Rebinds only when the token changed, including a change to null. With a null fresh
        // token, the old callback is removed and no new controller is created.
        if ((mSessionToken == null && freshToken != null) ||
                (mSessionToken != null && !mSessionToken.equals(freshToken))) {
            if (mController != null) {
                mController.unregisterCallback(mCb);
            }
            mSessionToken = freshToken;
            if (mSessionToken != null) {
                mController = new MediaControllerCompat(mMusicService, mSessionToken);
                mTransportControls = mController.getTransportControls();
                // While hidden, the callback is left for startNotification to register.
                if (mNotificationDisplayed) {
                    mController.registerCallback(mCb);
                }
            }
        }
    }

    /**
     * Creates the content intent
     * @param description the current media description
     */
    private PendingIntent createContentIntent(MediaDescriptionCompat description) {
        Intent openUI = new Intent(mMusicService, SplashscreenActivity.class);
        openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        openUI.setData(Uri.parse(createInternalLink(description)));
        // getActivity does not collide with the broadcasts despite the shared request code.
        // FLAG_UPDATE_CURRENT swaps in the new data so the link follows the current track.
        return PendingIntent.getActivity(mMusicService, REQUEST_CODE, openUI,
                IntentUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /**
     * Creates the internal deep link
     * @param description the current media description
     * @return internal deep link as a String
     */
    @NonNull
    private String createInternalLink(@NonNull MediaDescriptionCompat description) {
        // The media id serves as the section id. For example, media id "12" and item "345" give
        // the custom scheme followed by "#!section=12&item=345".
        String sectionId = description.getMediaId();

        String itemId = mMetadata.getString(CUSTOM_METADATA_TRACK_INT_ID);

        // Either id missing yields an empty link rather than a partial one.
        if (TextUtils.isEmpty(sectionId) || TextUtils.isEmpty(itemId)) {
            return "";
        }

        return String.format(CommonConstants.DEEP_LINKING_CUSTOM_SCHEME
                + "#!section=%s&item=%s",
                sectionId, itemId);
    }

    /**
     * Creates the notification
     * @return the {@link Notification#build()} notification to be displayed
     */
    private Notification createNotification() {

        if (mMetadata == null || mPlaybackState == null) {
            return null;
        }

        mSectionId = mMetadata.getString(CUSTOM_METADATA_SECTION_ID);
        mPlaylistId = mMetadata.getString(CUSTOM_METADATA_PLAYLIST_ID);

        // String.valueOf turns a null section id into "null", so the settings lookup never gets
        // null.
        mIsLiveStream = Settings.getGbsettingsSectionsType(String.valueOf(mSectionId)) == SettingsConstants.ModuleType.LIVE;

        // NotificationChannel only exists from API 26. Below 26 the id is passed without creating
        // a channel.
        String channelId = Utils.hasOreo_API26() ? createNotificationChannel("media_channel", "gb_media_channel") : "media_channel"; //$NON-NLS-1$

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(
                mMusicService, channelId);

        int playPauseButtonPosition = 0;

        // If skip to previous action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_previous_white_24dp,
                    mMusicService.getString(R.string.label_previous), mPreviousIntent);

            // If there is a "skip to previous" button, the play/pause button will
            // be the second one. We need to keep track of it, because the MediaStyle notification
            // requires to specify the index of the buttons (actions) that should be visible
            // when in compact view.
            playPauseButtonPosition = 1;
        }

        addPlayPauseAction(notificationBuilder);
        // If skip to next action is enabled
        if ((mPlaybackState.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0) {
            notificationBuilder.addAction(R.drawable.ic_skip_next_white_24dp,
                    mMusicService.getString(R.string.label_next), mNextIntent);
        }

        notificationBuilder.setColorized(true);
        // Only the play/pause button appears in compact view, at index 0 or 1 depending on whether
        // Previous was added.
        notificationBuilder.setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                .setShowActionsInCompactView(playPauseButtonPosition)
                .setMediaSession(mSessionToken)
                .setShowCancelButton(true)
                .setCancelButtonIntent(createActionIntent()))
                .setColor(mNotificationColor)
                .setSmallIcon(R.drawable.ic_audiotrack_white_24dp)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setContentIntent(createContentIntent(mMetadata.getDescription()))
                .setContentTitle(mMetadata.getDescription().getTitle())
                .setContentText(mMetadata.getDescription().getSubtitle());

        Bitmap bitmap;
        String artUrl = mMetadata.getString(CUSTOM_METADATA_LARGE_THUMBNAIL);
        // Cached art is used when available. A URL without cached art falls back to the audiotrack
        // icon, and no URL falls back to the app icon.
        if ((artUrl != null) && !artUrl.isEmpty()) {
            Bitmap art  = AlbumArtCache.getInstance().getBigImage(artUrl);
            if (art != null) {
                bitmap = art;
            } else {
                bitmap = BitmapFactory.decodeResource(mMusicService.getResources(),R.drawable.ic_audiotrack_white_24dp);
            }
        } else {
            bitmap = BitmapFactory.decodeResource(mMusicService.getResources(), R.drawable.icon);
        }

        notificationBuilder.setLargeIcon(bitmap);

        if(!mIsLiveStream) {
            notificationBuilder.setUsesChronometer(true);
        }

        setNotificationPlaybackState(notificationBuilder);
        return notificationBuilder.build();
    }

    /**
     * Create action pending intent
     */
    private PendingIntent createActionIntent() {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        intent.setPackage(mMusicService.getPackageName());
        // The cancel button sends a media button broadcast carrying a KEYCODE_MEDIA_STOP key-down
        // event.
        intent.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_STOP));
        return PendingIntent.getBroadcast(mMusicService, 0, intent, IntentUtils.getPendingIntentFlags(0));
    }

    /**
     * Adds the play / pause action
     * @param builder notification builder
     */
    private void addPlayPauseAction(NotificationCompat.Builder builder) {
        String label;
        int icon;
        PendingIntent intent;

        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING) {
            label = mMusicService.getString(R.string.label_pause);
            // Live streams show Stop while playing, under the pause label.
            icon = mIsLiveStream ? R.drawable.ic_stop_white_24dp : R.drawable.ic_pause_white_24dp;
            intent = mIsLiveStream ? mStopIntent : mPauseIntent;
        } else {
            label = mMusicService.getString(R.string.label_play);
            icon = R.drawable.ic_play_arrow_white_24dp;
            intent = mPlayIntent;
        }
        builder.addAction(new NotificationCompat.Action(icon, label, intent));
    }

    /**
     * Sets the playback state of the notification
     * @param builder notification builder
     */
    private void setNotificationPlaybackState(NotificationCompat.Builder builder) {

        // When the flag is false, including the first build from startNotification (the flag is
        // set only after building), the service leaves foreground without removing its
        // notification, and the builder keeps no when, chronometer or ongoing setting from this
        // method.
        if (mPlaybackState == null || !mNotificationDisplayed) {
            mMusicService.stopForegroundForMusicService(false);
            return;
        }

        //Display a chronometer on the media player
        if (mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING
                && mPlaybackState.getPosition() >= 0) {
            // Backdates the start time by the playback position. For example, a position of 90000
            // ms puts "when" 90 s in the past, so the chronometer reads 1:30.
            builder
                    .setWhen(System.currentTimeMillis() - mPlaybackState.getPosition())
                    .setShowWhen(true);
            if(!mIsLiveStream) {
                builder.setUsesChronometer(true);
            }

        } else {
            // Not playing, or a negative position: time and chronometer are hidden, overriding the
            // chronometer set in createNotification.
            builder
                    .setWhen(0)
                    .setShowWhen(false)
                    .setUsesChronometer(false);
        }

        // Makes sure that the notification can be dismissed by the user when we are not playing:
        builder.setOngoing(mPlaybackState.getState() == PlaybackStateCompat.STATE_PLAYING);
    }
}
