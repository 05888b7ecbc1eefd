/*
 * Stand-in for Android's media session service, which Robolectric does not run. Robolectric
 * shadows, registered in src/test/resources/robolectric.properties, that hand a MediaSession's
 * metadata to the controllers made from its token, tell them when the session is released, and
 * deliver their transport controls through the session's own callback dispatch.
 */
package com.obvizo.v2.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.ISessionCallback;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.os.RemoteException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The session service's stand-in: sessions and their controllers, by session token
 */
public final class MediaSessionServiceShadows {

    private static final Map<MediaSession.Token, MediaSession> sSessions = new HashMap<>();
    private static final Map<MediaSession.Token, List<MediaController>> sControllers = new HashMap<>();

    private MediaSessionServiceShadows() {
    }

    /** Calls to the real classes */
    @ForType(MediaSession.class)
    interface SessionReflector {
        @Direct
        void __constructor__(Context context, String tag, Bundle sessionInfo);

        @Direct
        void setMetadata(MediaMetadata metadata);

        @Direct
        void release();
    }

    @ForType(MediaController.class)
    interface ControllerReflector {
        @Direct
        void registerCallback(MediaController.Callback callback, Handler handler);
    }

    /**
     * A session known by its token, whose metadata and release reach its controllers
     */
    @Implements(MediaSession.class)
    public static class SessionShadow extends ShadowMediaSession {
        @RealObject
        private MediaSession mSession;

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            reflector(SessionReflector.class, mSession).__constructor__(context, tag, sessionInfo);
            sSessions.put(mSession.getSessionToken(), mSession);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            reflector(SessionReflector.class, mSession).setMetadata(metadata);
            // Controllers get the metadata synchronously within this call, unlike Android, where
            // it reaches them later through the system session service.
            for (MediaController controller : sControllers.getOrDefault(mSession.getSessionToken(), List.of())) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnMetadataChanged(metadata);
            }
        }

        @Implementation
        protected void release() {
            reflector(SessionReflector.class, mSession).release();
            sSessions.remove(mSession.getSessionToken());
            for (MediaController controller : sControllers.getOrDefault(mSession.getSessionToken(), List.of())) {
                ((ShadowMediaController) Shadow.extract(controller)).executeOnSessionDestroyed();
            }
        }
    }

    /**
     * A controller listed under its session's token, whose callbacks get the session's messages
     */
    @Implements(MediaController.class)
    public static class ControllerShadow extends ShadowMediaController {
        @RealObject
        private MediaController mController;

        @Implementation
        @Override
        protected void __constructor__(Context context, MediaSession.Token token) {
            super.__constructor__(context, token);
            sControllers.computeIfAbsent(token, key -> new ArrayList<>()).add(mController);
        }

        @Implementation
        @Override
        protected void registerCallback(MediaController.Callback callback, Handler handler) {
            super.registerCallback(callback, handler);
            reflector(ControllerReflector.class, mController).registerCallback(callback, handler);
        }
    }

    /**
     * Transport controls handed to the session's own dispatch, as the session service does
     */
    @Implements(MediaController.TransportControls.class)
    public static class TransportControlsShadow {
        @RealObject
        private MediaController.TransportControls mControls;

        /**
         * Unlike Android, where transport controls travel through the system session service,
         * these calls go straight to the session's callback binder in the same process, with this
         * process's pid and uid as the caller.
         */
        private ISessionCallback session() {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            return ReflectionHelpers.getField(sSessions.get(controller.getSessionToken()), "mCbStub");
        }

        private String caller() {
            return ReflectionHelpers.<MediaController>getField(mControls, "this$0").getPackageName();
        }

        /**
         * Only pause, play from media id, the skips, stop and custom actions are rerouted here;
         * other transport controls keep Robolectric's default behaviour.
         */
        @Implementation
        protected void pause() throws RemoteException {
            session().onPause(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) throws RemoteException {
            session().onPlayFromMediaId(caller(), Process.myPid(), Process.myUid(), mediaId, extras);
        }

        @Implementation
        protected void skipToNext() throws RemoteException {
            session().onNext(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void skipToPrevious() throws RemoteException {
            session().onPrevious(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void stop() throws RemoteException {
            session().onStop(caller(), Process.myPid(), Process.myUid());
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) throws RemoteException {
            session().onCustomAction(caller(), Process.myPid(), Process.myUid(), action, args);
        }
    }
}
