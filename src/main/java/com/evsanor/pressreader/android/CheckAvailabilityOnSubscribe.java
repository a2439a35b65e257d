/*
 * Observable source that loads the issue's page metadata with an empty page array, emits the
 * boolean result once and completes; IssueLoadCallback subscribes it on the io scheduler and hands
 * the result to RefreshRenderAction.
 */
package com.evsanor.pressreader.android;

import rx.Observable;
import rx.Subscriber;

final class CheckAvailabilityOnSubscribe implements Observable.OnSubscribe {
    final IssueLoadCallback loadCallback;

    CheckAvailabilityOnSubscribe(IssueLoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        subscriber.onNext(Boolean.valueOf(this.loadCallback.newspaperView.issue.loadPagesMetadata(new int[0])));
        subscriber.onCompleted();
    }
}
