/*
 * Main-thread consumer of the page-metadata check: when the result is true and the view still has
 * an issue and a render view and is not finishing, it refreshes the display box and posts a
 * redraw.
 */
package com.evsanor.pressreader.android;

import rx.functions.Action1;

final class RefreshRenderAction implements Action1<Object> {
    final IssueLoadCallback loadCallback;

    RefreshRenderAction(IssueLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public final void call(Object obj) {
        if (((Boolean) obj).booleanValue() && this.loadCallback.newspaperView.issue != null && !this.loadCallback.newspaperView.isFinishing() && this.loadCallback.newspaperView.renderView != null) {
            this.loadCallback.newspaperView.renderView.getDisplayBox().refresh();
            this.loadCallback.newspaperView.renderView.postInvalidate();
        }
    }
}
