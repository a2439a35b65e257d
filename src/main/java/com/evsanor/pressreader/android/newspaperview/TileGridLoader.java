/*
 * Rx source that loads a page's background JPEG from the library's pages directory and cuts it
 * into a 3×3 grid of bitmaps. It stores the grid and tile size on the tile loader, then emits true
 * and completes. Nothing is emitted if the image fails to load or the subscriber has unsubscribed.
 * Unsubscribing during slicing stops the loop without storing a partial grid.
 */
package com.evsanor.pressreader.android.newspaperview;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;

import java.lang.reflect.Array;

import rx.Observable;
import rx.Subscriber;

final class TileGridLoader implements Observable.OnSubscribe {
    final BaseRenderView.TileLoader tileLoader;

    TileGridLoader(BaseRenderView.TileLoader tileLoader) {
        this.tileLoader = tileLoader;
    }

    @Override
    public final void call(Object obj) {
        Subscriber subscriber = (Subscriber) obj;
        // The file name is built as "p", the page number, then "_bg.jpg".
        Bitmap loadBitmap = PageBitmapLoader.loadBitmap(this.tileLoader.page.issue.library.getPagesDir(), "p" + this.tileLoader.page.pageNumber + "_bg.jpg");
        if (loadBitmap != null && !subscriber.isUnsubscribed()) {
            // Cut the background image into a 3x3 grid of tiles
            int[] gridSize = new int[2];
            gridSize[1] = 3;
            gridSize[0] = 3;
            Bitmap[][] tiles = (Bitmap[][]) Array.newInstance(Bitmap.class, gridSize);
            // Integer division drops the remainder: a 1000px-high image gives 333px rows and
            // leaves the last pixel row out.
            int tileHeight = loadBitmap.getHeight() / 3;
            int tileWidth = loadBitmap.getWidth() / 3;
            Rect rect = new Rect(0, 0, tileWidth, tileHeight);
            int row = 0;
            while (row < 3) {
                int column = 0;
                while (column < 3) {
                    if (subscriber.isUnsubscribed()) {
                        return;
                    }
                    try {
                        // A cell whose cut throws stays null; the error is printed and slicing
                        // carries on.
                        tiles[row][column] = Bitmap.createBitmap(loadBitmap, rect.left, rect.top, rect.width(), rect.height());
                        rect.left += tileWidth;
                        rect.right += tileWidth;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    column++;
                }
                // Returns to the left column and moves down one row.
                rect.left = 0;
                rect.right = tileWidth;
                rect.top += tileHeight;
                rect.bottom += tileHeight;
                row++;
            }
            if (loadBitmap != null) {
                loadBitmap.recycle();
            }
            // The grid and sizes are stored before onNext, so the redraw it triggers sees them.
            this.tileLoader.tiles = tiles;
            this.tileLoader.tileHeight = tileHeight;
            this.tileLoader.tileWidth = tileWidth;
            subscriber.onNext(Boolean.valueOf(true));
            subscriber.onCompleted();
        }
    }
}
