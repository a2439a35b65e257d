/*
 * Abstract base for player views. Subclasses start playback from a URL, place themselves in given
 * bounds, report whether they are full screen and stop playback against a parent. The callback
 * field lets the owning region learn of full-screen changes.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Player view that a media region shows over the page: a video, an audio stream or an embedded
 * web video. It plays in the region's bounds or full screen.
 */
public abstract class BaseVideoView extends FrameLayout {

    /**
     * Told when the player leaves its place on the page (closed while full screen), so the region
     * takes it away.
     */
    public interface VideoCallback {
        void onFullScreenChanged();
    }

    /**
     * State flags and callback kept for subclasses; the code here neither sets nor reads them.
     */
    protected boolean alwaysFullScreen;
    protected boolean fullScreen;
    protected boolean playing;
    protected VideoCallback callback;

    public BaseVideoView(Context context) {
        super(context);
    }

    public abstract void playVideo(String url);

    public abstract void setBounds(RectF rect);

    public abstract boolean isFullScreen();

    public abstract void stopPlayback(ViewGroup parent);

    /**
     * A player that fills the screen is the one that Back closes.
     */
    public boolean canShowFullScreen() {
        return isFullScreen();
    }
}
