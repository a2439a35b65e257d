/*
 * Observable source that emits an item's Issue, calling Issue.load only when the item has none
 * cached and storing its page count in the item; it then emits the result, which may be null, and
 * completes.
 */
package com.evsanor.pressreader.android.core.mylibrary;

import com.evsanor.pressreader.android.core.layout.Issue;

import rx.Observable;
import rx.Subscriber;

public final class IssueLoader implements Observable.OnSubscribe<Issue> {
    final MyLibraryItem item;

    public IssueLoader(MyLibraryItem item) {
        this.item = item;
    }

    @Override
    public final void call(final Subscriber<? super Issue> s) {
        if (item.articleList == null) {
            item.articleList = Issue.load(item);
            if (item.articleList != null) {
                item.articleCount = item.articleList.getPages(false).size();
            }
        }


        s.onNext(item.articleList);
        s.onCompleted();
    }
}
