/*
 * Splits a page into a grid of fixed-size tiles, whose bitmaps come either from a per-library tile
 * cache directory or from a zip archive of zoom images, decrypted with the archive's manifest when
 * one exists. The constructor builds the grid and queues a background job that copies each tile
 * missing from the cache directory out of the archive, so later loads can decode plain files. Tile
 * objects resolve their own file and archive entry names, and TileRange picks the tiles under a
 * visible rectangle. A render mode shared by the whole cache starts undecided and is fixed by the
 * first tile lookup that finds a foreground or background image. From then on every tile uses that
 * variant, and setting cancelled stops the extraction job and pending loads.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.xml.crypto.DecryptingInputStream;
import com.evsanor.pressreader.android.core.xml.crypto.ManifestReader;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class TileCache {

    /**
     * Called by TileLoadTask each time a tile receives a decoded bitmap while the cache is not
     * cancelled.
     */
    public interface TileListener {
        void onTilesReady ();
    }

    /**
     * Values for renderMode: PLAIN means the variant is not known yet, FOREGROUND selects the
     * "_fg" images and BACKGROUND the plain-named ones.
     */
    static final class RenderMode {
        public static final int
                MODE_PLAIN = 1,
                MODE_FOREGROUND = 2,
                MODE_BACKGROUND = 3;
    }

    // Tiles covering the given rectangle at the given scale
    public final class TileRange implements Iterable<Tile> {
        /**
         * Row and column bounds are end-exclusive grid indices, and row and column hold the walk
         * position. Because that position lives in the range itself, a range is walked once, and
         * every iterator it returns shares and advances that single position.
         */
        private int firstRow, endRow, firstColumn, endColumn;
        private int row, column;

        public TileRange (RectF rect, float scale) {
            // The rectangle is divided by tile size and then by scale to get grid indices; for
            // example, top 500 with 200-pixel tiles at scale 1.25 gives 500/200/1.25 = 2, so the
            // walk starts at row 2.
            firstRow = (int) Math.floor(rect.top / tileHeight / scale);
            if (firstRow > rowCount)
                firstRow = rowCount;
            if (firstRow < 0)
                firstRow = 0;

            // Ceil keeps a partly covered last row: bottom 900 at scale 1.25 gives 3.6, which
            // rounds up to an exclusive end of 4, then is clamped to rowCount.
            endRow = (int) Math.ceil(rect.bottom / tileHeight / scale);
            if (endRow > rowCount) 
                endRow = rowCount;
            if (endRow <= 0)  
                firstRow = 0;

            firstColumn = (int) Math.floor(rect.left / tileWidth / scale);
            if (firstColumn < 0)
                firstColumn = 0;
            if (firstColumn > columnCount)
            	endColumn = columnCount;
            
            // Same computation for the exclusive end column, then clamped into 0..columnCount.
            endColumn = (int) Math.ceil(rect.right / tileWidth / scale);
            if (endColumn > columnCount)
                endColumn = columnCount;
            if (endColumn < 0)
            	endColumn = 0;

            row = firstRow;
            column = firstColumn;
        }

        @Override
        public Iterator<Tile> iterator () {
            return new Iterator<Tile>() {
                @Override
                public boolean hasNext () {
                    // An empty row span or column span yields no tiles at all.
                    return row < endRow && column < endColumn;
                }

                @Override
                public void remove () {
                    throw new UnsupportedOperationException();
                }

                @Override
                public Tile next () {
                    // Walks row-major: after the last column of a row it wraps to firstColumn on
                    // the next row.
                    Tile tile = tiles[row][column];
                    if (++column == endColumn) {
                        column = firstColumn;
                        ++row;
                    }
                    return tile;
                }
            };
        }
    }

    /**
     * One worker thread, so tasks submitted through getExecutor run one at a time in submission
     * order.
     */
    private static final ExecutorService loaderExecutor = Executors.newSingleThreadExecutor();

    private static Bitmap.Config bitmapConfig;

    static {
        // ARGB_4444 is used only on API levels 11 and 12 (above GINGERBREAD_MR1 and below
        // HONEYCOMB_MR2); every other level decodes to RGB_565.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            bitmapConfig = Bitmap.Config.ARGB_4444;
        } else {
            bitmapConfig = Bitmap.Config.RGB_565;
        }
    }

    public final class Tile {

        /**
         * Null until TileLoadTask stores a decoded bitmap, and set back to null by recycleTile.
         */
        public Bitmap bitmap;
        public final Rect bounds;
        private final String fileName;
        /**
         * Cleared by TileLoadTask when a load finishes without the cache being cancelled.
         */
        public boolean loading;
        // The cache this tile belongs to
        final TileCache owner = TileCache.this;

        public Tile (Rect bounds) {
            this.bounds = bounds;
            // The base name encodes the page number and pixel bounds, so page 3 with bounds
            // (200,400)-(400,600) gives "p3_l200_t400_r400_b600". Archive entries append ".png" or
            // "_fg.png", and cache files add the issue id in front. The outer page must already be
            // set, which the TileCache constructor does before it builds the tiles.
            this.fileName = "p" + page.pageNumber + "_l" + bounds.left + "_t" + bounds.top + "_r"
                    + bounds.right + "_b" + bounds.bottom;
        }

        /**
         * Recycles the bitmap of the tile passed in and drops the reference, so the null check
         * stops a second recycle of the same bitmap.
         */
        public void recycleTile (Tile tile) {
            if (tile.bitmap != null) {
                tile.bitmap.recycle();
                tile.bitmap = null;
            }
        }

        /**
         * Decodes the tile's file from the cache directory. It returns null when no file resolves
         * or decoding fails, out-of-memory included, and TileLoadTask then falls back to the
         * archive.
         */
        final Bitmap loadFromCache () {
            Bitmap result = null;
            // getFile may fix the shared render mode as a side effect.
            File tile = getFile();
            if (tile == null || !tile.exists())
                return result;

            BufferedInputStream inputStream = null;
            try {
                inputStream = new BufferedInputStream(new FileInputStream(tile), 65536);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = bitmapConfig;
                result = BitmapFactory.decodeStream(inputStream, null, options);
                inputStream.close();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return result;
        }

        /**
         * Decodes the tile directly from the archive, through DecryptingInputStream when the
         * archive has a manifest and through a 64 KB buffered stream otherwise. It returns null
         * when there is no archive or decoding fails.
         */
        final Bitmap decodeFromZip () {
            if (zipFile == null)
                return null;

            Bitmap result = null;

            byte[] manifest = ManifestReader.readManifest(zipFile);

            ByteArrayOutputStream outStream = null;
            InputStream entryStream = null;

            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = bitmapConfig;

                if (manifest == null)
                    entryStream = new BufferedInputStream(openEntry(zipFile), 65536);
                else
                    entryStream = new DecryptingInputStream(openEntry(zipFile), manifest);

                // Decrypted data is read fully into memory before decoding
                if (manifest != null) {
                    byte[] buffer = new byte[8192];
                    outStream = new ByteArrayOutputStream(buffer.length);
                    int len;
                    while ((len = entryStream.read(buffer)) > 0)
                        outStream.write(buffer, 0, len);
                    result = BitmapFactory.decodeByteArray(outStream.toByteArray(), 0, outStream.size(), options);
                } else {
                    result = BitmapFactory.decodeStream(entryStream, null, options);
                }
                
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // Out of memory frees every bitmap in this cache, so all its tiles must be loaded
                // again before they can be drawn.
                recycleAll();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outStream != null) { // Close ByteArrayOutputStream
                    try {
                        outStream.close();
                    } catch (IOException e) {
                    }
                }
                if (entryStream != null) { // Close InputStream
                    try {
                        entryStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            return result;
        }

        /**
         * Looks up the archive entry for the current render mode. In PLAIN mode it tries "_fg.png"
         * first and then ".png", and the first hit fixes the mode for every tile in the cache; if
         * neither exists the mode stays PLAIN. Returns null when no entry matches or the entry
         * stream cannot be opened.
         */
        final InputStream openEntry (ZipFile zipFile) {
            if (zipFile == null)
                return null;
            ZipEntry entry = null;
            switch (renderMode) {
                case RenderMode.MODE_BACKGROUND:
                    entry = zipFile.getEntry(fileName + ".png");
                    break;
                case RenderMode.MODE_FOREGROUND:
                    entry = zipFile.getEntry(fileName + "_fg.png");
                    break;
                case RenderMode.MODE_PLAIN:
                    entry = zipFile.getEntry(fileName + "_fg.png");
                    if (entry != null)
                        renderMode = RenderMode.MODE_FOREGROUND;
                    else {
                        entry = zipFile.getEntry(fileName + ".png");
                        if (entry != null)
                            renderMode = RenderMode.MODE_BACKGROUND;
                    }
                    break;
            }

            if (null == entry)
                return null;

            InputStream inStream = null;
            try {
                inStream = zipFile.getInputStream(entry);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return inStream;
        }

        /**
         * Resolves the cache file with the same preference as openEntry: the "_fg" name first,
         * then the plain name. In PLAIN mode it returns null when neither file exists, leaving the
         * mode undecided. In a fixed mode it returns the path whether or not the file exists.
         */
        final File getFile () {
            File result = null;
            switch (renderMode) {
                case RenderMode.MODE_BACKGROUND:
                    result = new File(tilesDir, page.issue.id + fileName);
                    break;
                case RenderMode.MODE_FOREGROUND:
                    result = new File(tilesDir, page.issue.id + fileName + "_fg");
                    break;
                case RenderMode.MODE_PLAIN:
                    result = new File(tilesDir, page.issue.id + fileName + "_fg");
                    if (!result.exists()) {
                        result = new File(tilesDir, page.issue.id + fileName);
                        if (result.exists())
                            renderMode = RenderMode.MODE_BACKGROUND;
                        else
                            result = null;
                    } else {
                        renderMode = RenderMode.MODE_FOREGROUND;
                    }
                    break;
            }
            return result;
        }
    }

    /**
     * Indexed [row][column]; the constructor fills every cell.
     */
    public final Tile[][] tiles;
    public final int rowCount;
    public final int columnCount;

    private final File tilesDir;
    private final Page page;
    /**
     * Shared by all tiles and written by getFile and openEntry from whatever thread runs them,
     * including the extraction job.
     */
    private int renderMode;
    public TileListener listener;
    public ZipFile zipFile;

    /**
     * Checked by the extraction job before and after each tile, and by TileLoadTask before and
     * after decoding.
     */
    public boolean cancelled;

    private final int tileWidth;
    private final int tileHeight;

    /**
     * Recycles every tile's bitmap; decodeFromZip calls it after an out-of-memory error.
     */
    public void recycleAll () {
        for (int r = 0; r < rowCount; ++r) {
            for (int c = 0; c < columnCount; ++c) {
                tiles[r][c].recycleTile(tiles[r][c]);
            }
        }
    }

    public TileCache (Page page) {
        // Devices with a performance level below 3 use 128-pixel tiles, and all others use
        // 200-pixel tiles.
        if (com.evsanor.pressreader.android.core.config.DeviceInfo.performanceLevel < 3) {
            tileWidth = 128;
            tileHeight = 128;
        } else {
            tileWidth = 200;
            tileHeight = 200;
        }

        this.page = page;
        tilesDir = page.issue.library.getSubDir("tiles");
        try {
            // If the archive cannot be opened, zipFile stays null and decodeFromZip returns null
            // for every tile.
            zipFile = new ZipFile(page.issue.library.getZoomsDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The mode starts undecided; the first tile lookup that finds an image picks the variant.
        renderMode = RenderMode.MODE_PLAIN;

        // Divide the page into a grid of tiles
        final int pageWidth = page.bounds.width;
        final int pageHeight = page.bounds.height;
        // Rounding up keeps a partial last row and column. For example, a 1000x700 page with
        // 200-pixel tiles gives 4 rows and 5 columns, and the last row spans 600..700 after
        // clipping.
        rowCount = (int) Math.ceil((float) pageHeight / tileHeight);
        columnCount = (int) Math.ceil((float) pageWidth / tileWidth);

        tiles = new Tile[rowCount][columnCount];

        for (int r = 0; r < rowCount; ++r) {
            for (int c = 0; c < columnCount; ++c) {
                // Cells are laid out edge to edge from the page origin; right and bottom are
                // clipped to the page size below.
                Rect rect = new Rect(c * tileWidth, r * tileHeight, (c + 1) * tileWidth, (r + 1)
                        * tileHeight);
                if (rect.right > pageWidth)
                    rect.right = pageWidth;
                if (rect.bottom > pageHeight)
                    rect.bottom = pageHeight;
                tiles[r][c] = new Tile(rect);
            }
        }

        // Extract missing tiles from the archive into the cache directory
        PressReaderApplication.instance.getCommonQueue().submit(
                new TaskExecutor.Task("PageCellManager putBitmapsIntoCache") {
                    @Override
                    public void run () {
                        try {
                            // Row-major walk that returns as soon as cancelled is seen, either
                            // before or after a tile.
                            for (int iRow = 0; iRow < rowCount; ++iRow) {
                                for (int iCol = 0; iCol < columnCount; ++iCol) {
                                    if (TileCache.this.cancelled)
                                        return;
                                    Tile tile = tiles[iRow][iCol];
                                    File tileFile = tile.getFile();
                                    // Only tiles with no resolvable or existing cache file are
                                    // extracted, so tiles copied earlier are skipped.
                                    if (tileFile == null || !tileFile.exists()) {
                                        byte[] manifest = ManifestReader.readManifest(zipFile);
                                        InputStream inputStream = null;
                                        OutputStream outputStream = null;
                                        try {
                                            if (manifest == null)
                                                inputStream = new BufferedInputStream(
                                                        tile.openEntry(zipFile), 65536);
                                            else
                                                inputStream = new DecryptingInputStream(
                                                        tile.openEntry(zipFile), manifest);
                                            // openEntry may have fixed the render mode from PLAIN,
                                            // so a second getFile now returns a path for the
                                            // variant it found.
                                            if (tileFile == null)
                                                tileFile = tile.getFile();
                                            // Bytes are written after decryption when a manifest
                                            // exists, so cache files hold plain image data that
                                            // loadFromCache decodes directly.
                                            outputStream = new FileOutputStream(tileFile);
                                            byte[] buffer = new byte[8192];
                                            int length;
                                            while ((length = inputStream.read(buffer)) > 0)
                                                outputStream.write(buffer, 0, length);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (outputStream != null) {
                                                try {
                                                    outputStream.close();
                                                } catch (IOException e) {
                                    }
                                            }
                                            if (inputStream != null) {
                                                try {
                                                    inputStream.close();
                                                } catch (IOException e) {
                                                }
                              }
                            }
                        }
                                    if (TileCache.this.cancelled)
                                        return;
                    }
                }
                        } catch (Exception e) {
                            // A failure outside one tile's copy ends the whole walk.
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Returns the one static single-thread executor, the same instance for all caches.
     */
    public static ExecutorService getExecutor () {
        return loaderExecutor;
    }
}
