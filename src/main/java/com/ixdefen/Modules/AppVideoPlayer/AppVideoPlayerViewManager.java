/*
 * Builds the native video view for the JS component: each view is a PlayerView without controls in
 * zoom resize mode, with its own ExoPlayer. Touches go to two detectors that send single taps and
 * pinch scales to JS as device events. Player errors and playback-state changes are sent as device
 * events too. The url prop loads an RTSP source built from the stored url and the urlType last
 * set, so a urlType arriving after url has no effect until url is set again. Dropping a view
 * releases its player.
 */
package com.ixdefen.Modules.AppVideoPlayer;

import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.rtsp.RtspMediaSource;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.ixdefen.common.VideoUrlType;

/**
 * Native view for the JS component "RTCVideoStreamingView". Each view has its own ExoPlayer; the
 * player field holds the one that setUrl acts on.
 */
public class AppVideoPlayerViewManager extends SimpleViewManager<PlayerView> {
    /**
     * JS refers to the component by this string, so changing it breaks the link to the JS side.
     */
    public static final String REACT_CLASS = "RTCVideoStreamingView";

    private ExoPlayer player;
    private String url;
    private int urlType;
    /**
     * Both detectors are replaced by each createViewInstance call, and the touch listeners read
     * these fields on each touch, so every view feeds the detectors built most recently.
     */
    private GestureDetector gestureDetector;
    private ScaleGestureDetector scaleGestureDetector;
    @NonNull
    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @NonNull
    @Override
    protected PlayerView createViewInstance(@NonNull ThemedReactContext themedReactContext) {
        PlayerView view = new PlayerView(themedReactContext);
        view.setUseController(false);
        view.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        // The detectors have to exist before any touch arrives, because the listener below calls
        // them with no null check.
        setUpGestures(themedReactContext);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                gestureDetector.onTouchEvent(motionEvent);
                scaleGestureDetector.onTouchEvent(motionEvent);
                // Returning true consumes the ACTION_DOWN too, so the view gets the rest of each
                // gesture and the detectors see complete tap and pinch sequences.
                return true;
            }
        });
        player = new ExoPlayer.Builder(themedReactContext).build();
        // Looked up once per view; the player listener emits through this emitter for as long as
        // the player lives.
        DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = themedReactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                eventEmitter.emit("playerError", error.toString());
            }

            @Override
            public void onPlaybackStateChanged(int playbackState) {
                // The payload is the media3 Player.STATE_* integer, for example 3 for ready and 4
                // for ended.
                eventEmitter.emit("playerStateChanged", playbackState);
            }
        });
        view.setPlayer(player);
        return view;
    }

    @Override
    public void onDropViewInstance(@NonNull PlayerView view){
        super.onDropViewInstance(view);
        Player viewPlayer = view.getPlayer();
        if(viewPlayer != null) {
            // Frees this view's player, its decoders and network resources. Clearing it keeps a
            // later drop from releasing it again.
            viewPlayer.release();
            view.setPlayer(null);
        }
    }

    @ReactProp(name = "url")
    public void setUrl(PlayerView view, String newUrl){
        url = newUrl;
        // Points the shared field at this view's player, so setMediaSource loads media into the
        // view whose prop changed.
        player = (ExoPlayer) view.getPlayer();
        // A cleared url leaves the player without media.
        if (url == null) {
            player.clearMediaItems();
            return;
        }
        setMediaSource();
    }
    @ReactProp(name = "urlType")
    public void setUrlType(PlayerView view, int newUrlType){
        urlType = newUrlType;
    }

    /**
     * A code of 2 gives RTP; every other code, including 0 when urlType was never set, gives RTSP.
     */
    private VideoUrlType getVideoType(int code){
        switch (code){
            default:
                return VideoUrlType.RTSP;

            case 2:
                return VideoUrlType.RTP;
        }
    }

    private void setMediaSource(){
        VideoUrlType type = getVideoType(urlType);
        switch (type){
            case RTSP: {
                Uri uri = Uri.parse(url);
                // Builds an RTSP source from the stored url string, parsed as a Uri.
                RtspMediaSource mediaSource = new RtspMediaSource.Factory().createMediaSource(MediaItem.fromUri(uri));
                 // This only replaces the player's media; playback starts when the module's play
                 // call runs prepare and play.
                 player.setMediaSource(mediaSource);
                 break;
            }
            case RTP:

        }

    }
    private void setUpGestures(ThemedReactContext context){
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // The payload is always the same fixed string, so JS only learns that a tap
                // happened.
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPress", "On press happened");
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener(){
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("pinchZoom", detector.getScaleFactor());
                return true;
            }
        });
    }

}
