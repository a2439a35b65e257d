/*
 * Starts a store refresh from code rather than the swipe gesture. It shows the spinner
 * immediately, then submits RefreshAllTask unless one is already running.
 */
package com.evsanor.pressreader.android.localstore;

import com.evsanor.pressreader.android.PressReaderApplication;

public final class ManualRefreshRunnable implements Runnable {
    final LocalStoreMain main;

    public ManualRefreshRunnable(LocalStoreMain main) {
        this.main = main;
    }

    @Override
    public final void run() {
        // The spinner is shown even if a refresh is already under way; that running task's finish
        // step hides it.
        main.swipeContainer.setRefreshing(true);

        if (!main.refreshing) {
            main.refreshing = true;
            PressReaderApplication.instance.getCommonQueue().submit(new RefreshAllTask(main, "Localstore manual refresh"));
        }
    }
}
