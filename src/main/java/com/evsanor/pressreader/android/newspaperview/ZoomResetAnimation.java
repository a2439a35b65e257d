package com.evsanor.pressreader.android.newspaperview;

import android.view.animation.Transformation;

final class ZoomResetAnimation extends BaseRenderView.ZoomAnimation {
    final BaseRenderView renderView;

    ZoomResetAnimation(BaseRenderView baseRenderView, float f, float f2) {
        baseRenderView.super(f, f2);
        this.renderView = baseRenderView;
    }

    @Override
    protected final void applyTransformation(float f, Transformation transformation) {
        // After each animation step the base zoom transform runs first, then all four busy flags
        // are cleared so rendering and loading resume.
        super.applyTransformation(f, transformation);
        this.renderView.animatingOut = false;
        this.renderView.animatingIn = false;
        this.renderView.pendingPageLoad = false;
        this.renderView.pendingTileLoad = false;
    }
}
