package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.TaskExecutor;

/**
 * Background job, started once per load, that syncs the subscriptions.
 */
final class LocalStore$3$1 extends TaskExecutor.Task {

    final LocalStore$3 owner;

    LocalStore$3$1(LocalStore$3 task, String name) {
        super(name);
        owner = task;
    }

    @Override
    public final void run()
    {
        Subscription.syncSubscriptions();
    }
}
