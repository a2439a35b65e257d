/*
 * Deferred click that passes its stored target to the newspaper view's click handling. The click
 * is dropped when the render view's last key event was a long press.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.view.KeyEvent;

final class ClickTargetRunnable implements Runnable {
    final BaseRenderView renderView;
    final Object target;

    ClickTargetRunnable(BaseRenderView baseRenderView, Object obj) {
        this.renderView = baseRenderView;
        this.target = obj;
    }

    @Override
    public final void run() {
        KeyEvent lastKeyEvent = this.renderView.lastKeyEvent;
        // A missing key event counts as an ordinary click.
        if (lastKeyEvent == null || !lastKeyEvent.isLongPress()) {
            this.renderView.newspaperView.handleClickTarget(this.target);
        }
    }
}
