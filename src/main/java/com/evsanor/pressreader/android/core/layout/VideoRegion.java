/*
 * Media item that plays video or audio in an Android view layered over the rendered page.
 * attachVideo creates the player once and adds it to the view group, bindView removes it and stops
 * playback, and drawScaled repositions it on every draw. While attached and not full screen the
 * player is laid out with margins; otherwise the scaled region bounds are passed to the player and
 * the base drawing runs. The fullscreen callback and handleClick both detach the player and
 * request a redraw.
 */
package com.evsanor.pressreader.android.core.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.view.BaseVideoView;
import com.evsanor.pressreader.android.view.VideoView;
import com.evsanor.pressreader.android.view.VideoWebView;

public final class VideoRegion extends MediaItem
{
    /**
     * Fixed audio player width of 200 dp in pixels, computed once when the class loads.
     */
    private static final int audioWidth;
    private BaseVideoView.VideoCallback listener;
    private BaseVideoView videoView;
    private boolean attached;
    private boolean canFullscreen;
    private RectF videoBounds;

    static {
        audioWidth = DisplayUtils.dpToPx(200);
    }

    protected VideoRegion(final MediaItem mediaItem) {
        this.listener = new BaseVideoView.VideoCallback() {
            @Override
            public void onFullScreenChanged() {
                VideoRegion.this.detachAndInvalidate((ViewGroup)VideoRegion.this.videoView.getParent());
            }
        };
        this.layoutRect = mediaItem.layoutRect;
        this.videoUrl = mediaItem.videoUrl;
        this.mediaType = mediaItem.mediaType;
        this.bitmap = mediaItem.bitmap;
        // Fullscreen is allowed for non-audio regions whose width or height is under 120; YouTube
        // regions are switched to true in attachVideo.
        this.canFullscreen = (this.mediaType != MediaType.audio && (this.layoutRect.width < 120 || this.layoutRect.height < 120));
        this.videoBounds = new RectF();
    }

    @Override
    protected final void drawScaled(final Canvas canvas, final Paint paint, final float scale, final RectF rectF) {
        boolean playerInPlace;
        if (this.attached && !this.isVideoReady()) {
            playerInPlace = true;
        }
        else {
            playerInPlace = false;
        }
        if (playerInPlace) {
            final boolean isAudio = this.mediaType == MediaType.audio;
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) videoView.getLayoutParams();
            // Sizes are layout units times scale; audio uses the fixed width instead of the region
            // width, and its top margin comes from rectF.bottom and the layout rect instead of
            // rectF.top.
            layoutParams.width = (int) (scale * (isAudio ? VideoRegion.audioWidth : this.layoutRect.width));
            layoutParams.height = (int) (scale * this.layoutRect.height);
            layoutParams.leftMargin = (int) rectF.left;
            layoutParams.topMargin = (int) (isAudio ? (rectF.bottom - this.layoutRect.top + this.layoutRect.height) : rectF.top);
            videoView.setLayoutParams(layoutParams);
            // Returning here skips the base drawing while the player sits in place.
            return;
        }
        // videoBounds is the RectF handed to VideoWebView at creation and is updated in place on
        // each draw.
        this.videoBounds.left = rectF.left;
        this.videoBounds.top = rectF.top;
        this.videoBounds.right = rectF.left + this.layoutRect.width * scale;
        this.videoBounds.bottom = rectF.top + this.layoutRect.height * scale;
        if (videoView != null) {
            this.videoView.setBounds(this.videoBounds);
        }
        super.drawScaled(canvas, paint, scale, rectF);
    }

    private boolean isVideoReady() {
        return videoView != null && videoView.isFullScreen();
    }

    public final void attachVideo(final Context context, final ViewGroup viewGroup) {
        // A call while attached does nothing; the player view is created once and reused after
        // bindView.
        final boolean attached = this.attached;
        if (attached) {
            return;
        }
        if (this.mediaType == MediaType.youtube) {
            if (videoView == null) {
                this.canFullscreen = true;
                this.videoView = new VideoWebView(context, viewGroup, this.videoBounds, this.canFullscreen, this.listener);
            }
        }
        else if (videoView == null) {
            this.videoView = new VideoView(context, this.canFullscreen, this.mediaType == MediaType.audio, this.listener);
            videoView.setLayoutParams(new FrameLayout.LayoutParams(this.layoutRect.width, this.layoutRect.height));
        }
        videoView.playVideo(this.videoUrl);
        // Index 1 requires the view group to already hold at least one child.
        viewGroup.addView(videoView, 1);
        this.attached = true;
    }

    @Override
    public final void bindView(final ViewGroup viewGroup) {
        if (videoView != null) {
            viewGroup.removeView(videoView);
            videoView.stopPlayback(viewGroup);
        }
        // Clearing attached lets a later attachVideo re-add and restart the player.
        this.attached = false;
    }

    @Override
    public final void recycle() {
        if (this.isVideoReady()) {
            final FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams)videoView.getLayoutParams();
            // In full screen the player is reset to -1 (MATCH_PARENT) in both dimensions with zero
            // margins.
            layoutParams.width = (layoutParams.height = -1);
            layoutParams.topMargin = (layoutParams.leftMargin = 0);
            videoView.setLayoutParams((ViewGroup.LayoutParams)layoutParams);
        }
    }

    @Override
    public final boolean handleClick(final ViewGroup viewGroup) {
        // Leaves the click unhandled unless fullscreen is allowed and the player reports it can
        // show it.
        if (!this.canFullscreen || !videoView.canShowFullScreen()) {
            return false;
        }
        this.detachAndInvalidate(viewGroup);
        return true;
    }

    private void detachAndInvalidate(final ViewGroup viewGroup) {
        this.bindView(viewGroup);
        // The scheduled redraw runs drawScaled again with attached now false.
        viewGroup.postInvalidate();
    }
}
