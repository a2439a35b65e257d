/*
 * Animation listener that keeps the render view's animatingOut flag true from the start of an
 * animation until its end. Repeats change nothing.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.animation.Animation;

final class AnimatingOutListener implements Animation.AnimationListener {
    final BaseRenderView renderView;

    AnimatingOutListener(BaseRenderView baseRenderView) {
        this.renderView = baseRenderView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.renderView.animatingOut = true;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.renderView.animatingOut = false;
    }
}
