/*
 * Zoom animation that runs the base transformation on every frame and then clears the render
 * view's animatingIn, animatingOut, pendingPageLoad and pendingTileLoad flags.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.animation.Transformation;

final class ZoomResetAnimation extends BaseRenderView.ZoomAnimation {
    final BaseRenderView renderView;

    ZoomResetAnimation(BaseRenderView baseRenderView, float from, float to) {
        // Creates the base animation as an inner instance bound to this render view.
        baseRenderView.super(from, to);
        this.renderView = baseRenderView;
    }

    @Override
    protected final void applyTransformation(float interpolatedTime, Transformation transformation) {
        super.applyTransformation(interpolatedTime, transformation);
        this.renderView.animatingOut = false;
        this.renderView.animatingIn = false;
        this.renderView.pendingPageLoad = false;
        this.renderView.pendingTileLoad = false;
    }
}
