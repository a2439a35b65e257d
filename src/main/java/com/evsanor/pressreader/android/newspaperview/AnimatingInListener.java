/*
 * Animation listener that sets the render view's animatingIn flag to true when an animation starts
 * and to false when it ends. A repeat leaves the flag unchanged.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.animation.Animation;

final class AnimatingInListener implements Animation.AnimationListener {
    final BaseRenderView renderView;

    AnimatingInListener(BaseRenderView baseRenderView) {
        this.renderView = baseRenderView;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
        this.renderView.animatingIn = true;
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.renderView.animatingIn = false;
    }
}
