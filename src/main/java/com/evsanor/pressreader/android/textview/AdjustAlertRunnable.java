/*
 * Runnable that, when run, has the given dialog's web page re-lay out its open alert through the
 * dialog's runJavaScript.
 */
package com.evsanor.pressreader.android.textview;

public final class AdjustAlertRunnable implements Runnable {
    final TextViewDialog dialog;

    public AdjustAlertRunnable(TextViewDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.runJavaScript("$.nd.alert()._adjust()");
    }
}
