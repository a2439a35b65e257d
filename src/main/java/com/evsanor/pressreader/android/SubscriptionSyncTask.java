/*
 * A named TaskExecutor task whose run only calls Subscription.syncSubscriptions; it keeps the
 * LocalStoreLoadTask that created it in owner.
 */
package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.TaskExecutor;

/**
 * Background job, started once per load, that syncs the subscriptions.
 */
final class SubscriptionSyncTask extends TaskExecutor.Task {

    final LocalStoreLoadTask owner;

    SubscriptionSyncTask(LocalStoreLoadTask task, String name) {
        super(name);
        owner = task;
    }

    @Override
    public final void run()
    {
        Subscription.syncSubscriptions();
    }
}
