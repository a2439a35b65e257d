/*
 * Runnable that makes the given proxy load the blank page about:blank when run.
 */
package com.evsanor.pressreader.android;

final class ClearPageTask implements Runnable {
    final NewspaperView.SignalRProxy proxy;

    ClearPageTask(NewspaperView.SignalRProxy signalRProxy) {
        this.proxy = signalRProxy;
    }

    @Override
    public final void run() {
        this.proxy.loadUrl("about:blank");
    }
}
