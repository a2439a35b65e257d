/*
 * Loads one tile's bitmap, trying the cache file first and then the archive, and hands it to the
 * tile unless the owning cache was cancelled in the meantime.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;

public final class TileLoadTask implements Runnable {
    final TileCache.Tile tile;

    public TileLoadTask (TileCache.Tile tile) {
        this.tile = tile;
    }

    @Override
    public final void run () {
        if (tile.owner.cancelled)
            return;
        Bitmap bitmap = null;
        try {
            bitmap = tile.loadFromCache();
            if (null == bitmap)
                bitmap = tile.decodeFromZip();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        // A bitmap decoded after cancellation is recycled instead of stored.
        if (tile.owner.cancelled) {
            if (bitmap != null)
                bitmap.recycle();
            return;
        }
        tile.loading = false;
        if (bitmap != null) {
            tile.bitmap = bitmap;
            // The listener fires only when a bitmap was actually stored.
            if (tile.owner.listener != null && !tile.owner.cancelled)
                tile.owner.listener.onTilesReady();
        }
    }
}
