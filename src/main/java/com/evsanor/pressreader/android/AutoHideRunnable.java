/*
 * Task posted 2 s after an issue loads: unless the activity is finishing, it calls showControls
 * when no tooltip dialog is open and both the view's allowAutoHide flag and the auto-hide setting
 * are on.
 */
package com.evsanor.pressreader.android;

final class AutoHideRunnable implements Runnable {
    final IssueLoadCallback loadCallback;

    AutoHideRunnable(IssueLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public final void run() {
        if (this.loadCallback.newspaperView.isFinishing()) {
            return;
        }
        if (!this.loadCallback.newspaperView.tooltipController.dialog.isShowing() && this.loadCallback.newspaperView.allowAutoHide && PressReaderApplication.instance.getSettings().isAutoHideEnabled()) {
            this.loadCallback.newspaperView.showControls();
        }
    }
}
