/*
 * Takes page tiles from an Rx stream and renders them into slice bitmaps for the page renderer. A
 * tile is processed only if it is visible, a document is loaded, and it is the requested tile but
 * neither the rendered one nor the one already in progress. currentTile marks the tile as in
 * progress while it is processed. Afterwards the tile becomes renderedTile only if some slice
 * produced a bitmap and the tile is still visible, active and not done. The view is then asked to
 * redraw from any thread.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Rect;

import rx.Observer;

final class PageRenderSubscriber implements Observer {
    final BaseRenderView.PageRenderer pageRenderer;

    PageRenderSubscriber(BaseRenderView.PageRenderer pageRenderer) {
        this.pageRenderer = pageRenderer;
    }

    @Override
    public final void onNext(Object obj) {
        BaseRenderView.PageTile tile = (BaseRenderView.PageTile) obj;
        int i = 0;
        if (tile != null && this.pageRenderer.isTileVisible(tile) && this.pageRenderer.renderView.pdfHolder != null && this.pageRenderer.renderView.pdfHolder.document != null && !(tile.equals(this.pageRenderer.renderedTile) || tile.equals(this.pageRenderer.currentTile) || !tile.equals(this.pageRenderer.requestedTile))) {
            this.pageRenderer.currentTile = tile;
            // Page size in pixels at the tile's scale, e.g. a page width of 600 at scale 1.5 gives
            // 900.
            int pageWidth = (int) (((float) this.pageRenderer.renderView.pdfHolder.document.getPageWidth(tile.pageIndex)) * tile.scale);
            int pageHeight = (int) (((float) this.pageRenderer.renderView.pdfHolder.document.getPageHeight(tile.pageIndex)) * tile.scale);
            Bitmap bitmap = this.pageRenderer.createTileBitmap(this.pageRenderer.renderView.getWidth(), this.pageRenderer.renderView.getHeight());
            if (bitmap != null && this.pageRenderer.prepareTile(tile, bitmap)) {
                int size = tile.slices.size();
                if (size > 0) {
                    for (BaseRenderView.TileSlice tileSlice : tile.slices) {
                        if (tileSlice.area != null && Rect.intersects(tile.rect, tileSlice.area)) {
                            tileSlice.bitmap = BaseRenderView.PageRenderer.renderSlice(tileSlice, bitmap, tile.rect, pageWidth, pageHeight);
                            // i becomes 1 once any intersecting slice yields a bitmap.
                            i |= tileSlice.bitmap != null ? 1 : 0;
                        }
                    }
                }
                if (!(i == 0 || this.pageRenderer.activeTile == null || !this.pageRenderer.isTileVisible(tile) || tile.isDone())) {
                    this.pageRenderer.renderedTile = tile;
                }
            }
            // Cleared even when bitmap creation or preparation failed, so the in-progress marker
            // never sticks.
            this.pageRenderer.currentTile = null;
            this.pageRenderer.renderView.postInvalidate();
        }
    }

    @Override
    public final void onError(Throwable th) {
        th.printStackTrace();
    }

    @Override
    public final void onCompleted() {
    }
}
