/*
 * Gives JS two calls, play and stop, that act on the player inside a native PlayerView identified
 * by its React view tag. Each call runs on the UI queue thread, turns the tag into a view through
 * UIManagerModule, and resolves its promise with true when that view's player held at least one
 * media item, else false.
 */
package com.ixdefen.Modules.AppVideoPlayer;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.UIManagerModule;

@ReactModule(name = AppVideoPlayerModule.NAME)
public class AppVideoPlayerModule extends ReactContextBaseJavaModule {

    public static final String NAME = "AppVideoPlayer";

    /**
     * Used both to reach the UI queue thread and to look up UIManagerModule when resolving view
     * tags.
     */
    public final ReactContext context;

    public AppVideoPlayerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }


    @ReactMethod
    public void moduleCheck(Promise promise){
        promise.resolve("Hello from " + getName());
    }

    @ReactMethod
    public void play(int viewTag, Promise promise){
        // View lookup and player calls must run on the UI queue thread, so the promise resolves
        // later from that thread rather than before this method returns.
        context.runOnUiQueueThread(()->{
            PlayerView view = getViewByNode(viewTag);
            Player player = view != null ? view.getPlayer() : null;
            if(player != null && player.getMediaItemCount() > 0){
                // prepare comes before play so the player loads the media source set through the
                // url prop before playback is requested.
                player.prepare();
                player.play();
                promise.resolve(true);

            }
            else {
                promise.resolve(false);
            }
        });
    }
    @ReactMethod
    public void stop(int viewTag, Promise promise){
        context.runOnUiQueueThread(()->{
            PlayerView view = getViewByNode(viewTag);
            if(view != null && view.getPlayer().getMediaItemCount() > 0){
                view.getPlayer().stop();
                promise.resolve(true);
            }
            else {
                promise.resolve(false);
            }
        });
    }

    /**
     * Tag 0 or a missing UIManagerModule gives null, which play and stop turn into false; a tag
     * naming another view type fails the cast with ClassCastException.
     */
    private PlayerView getViewByNode(int viewTag){
        UIManagerModule uiManager = context.getNativeModule(UIManagerModule.class);
        if(viewTag == 0 || uiManager == null )return null;
        return (PlayerView) uiManager.resolveView(viewTag);
    }
}
