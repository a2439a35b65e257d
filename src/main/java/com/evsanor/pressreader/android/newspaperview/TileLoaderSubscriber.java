/*
 * Subscriber for the tile grid load. A true value asks the render view to redraw from any thread,
 * errors are printed, and completion unsubscribes it.
 */
package com.evsanor.pressreader.android.newspaperview;

import rx.Subscriber;

final class TileLoaderSubscriber extends Subscriber {
    final BaseRenderView.TileLoader tileLoader;

    TileLoaderSubscriber(BaseRenderView.TileLoader tileLoader) {
        this.tileLoader = tileLoader;
    }

    @Override
    public final void onNext(Object obj) {
        Boolean bool = (Boolean) obj;
        if (bool.booleanValue()) {
            this.tileLoader.renderView.postInvalidate();
        }
    }

    @Override
    public final void onError(Throwable th) {
        th.printStackTrace();
    }

    @Override
    public final void onCompleted() {
        this.unsubscribe();
    }
}
