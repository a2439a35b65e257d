/*
 * Runs on the common queue to finish a store refresh. It clears the web-service cache, then waits
 * for each catalog of the session's services that is already updating. When the last of them
 * completes, it posts a step to the main thread that clears the refreshing flag, hides the spinner
 * and notifies the menu listener. An atomic counter tracks the catalogs still pending.
 */
package com.evsanor.pressreader.android.localstore;

import android.app.Activity;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;
import com.evsanor.pressreader.android.core.catalog.Publication;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class RefreshAllTask extends TaskExecutor.Task {
    final LocalStoreMain main;

    RefreshAllTask(LocalStoreMain main, String name) {
        super(name);
        this.main = main;
    }

    @Override
    public final void run() {
        // Atomic because completion callbacks from different catalogs may decrement it from
        // different threads.
        final AtomicInteger pending = new AtomicInteger();
        final Runnable finish = new Runnable() {
            @Override
            public final void run() {
                main.refreshing = false;
                main.swipeContainer.setRefreshing(false);
                if (main.listener != null) {
                    main.listener.onRefresh();
                }
            }
        };
        com.evsanor.pressreader.android.core.WebServiceApi.clearCache();
        List<Service> services = PressReaderApplication.instance.getSessionManager().getServices(false, false);
        for (Service service : services) {
            CatalogManager catalog = CatalogManager.getOrCreate(service);
            System.currentTimeMillis();
            // Only catalogs that are already updating are counted. When none are (offline, or no
            // services), the refresh ends at once below.
            if (catalog.updating) {
                pending.incrementAndGet();
                catalog.addListener(new CatalogManager.CatalogListener() {
                    @Override
                    public final void onCatalogUpdated(CatalogManager sender) {
                        // The listener removes itself so it counts only once for this refresh.
                        // Callbacks that arrive after the activity has started finishing are
                        // ignored.
                        sender.removeListener(this);
                        if (((Activity) main.getContext()).isFinishing()) return;

                        if (pending.decrementAndGet() == 0) {
                            // Only the callback that brings the count to zero posts the finish
                            // step, through the view's main-thread queue.
                            main.post(finish);
                        }
                    }

                    @Override
                    public final void onItemsUpdated(CatalogManager sender, boolean added, List<Publication> diff) {
                    }
                });
            }
        }
        if (pending.get() == 0) {
            main.post(finish);
        }
    }
}
