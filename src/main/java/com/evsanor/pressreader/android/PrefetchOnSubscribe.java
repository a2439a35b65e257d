/*
 * Observable source that runs NewspaperView.prefetchIssue on the subscribing thread, then
 * completes without emitting; IssueLoadCallback subscribes it on the io scheduler.
 */
package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

final class PrefetchOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadCallback loadCallback;

    PrefetchOnSubscribe(IssueLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        NewspaperView.prefetchIssue(this.loadCallback.newspaperView);
        subscriber.onCompleted();
    }
}
