package com.evsanor.pressreader.android.newspaperview;

import rx.h;

final class TileLoaderSubscriber extends h {
    final BaseRenderView.TileLoader tileLoader;

    TileLoaderSubscriber(BaseRenderView.TileLoader tileLoader) {
        this.tileLoader = tileLoader;
    }

    @Override
    public final void a(Object obj) {
        Boolean bool = (Boolean) obj;
        // Only a true result means new tiles were stored, so only then is a redraw posted; errors
        // are just printed.
        if (bool.booleanValue()) {
            this.tileLoader.renderView.postInvalidate();
        }
    }

    @Override
    public final void a(Throwable th) {
        th.printStackTrace();
    }

    @Override
    public final void q_() {
        this.d_3.h_();
    }
}
