/*
 * Loads and renders page images for library items, either from a page archive or from a PDF
 * document, with an on-disk cache for rendered thumbnails. Page archives are looked up by fixed
 * entry names built from the page number: a main image (JPEG, then PNG, then background JPEG) plus
 * an optional foreground PNG overlay. Entries may be encrypted with a key read from the archive's
 * manifest, which decodeEntry handles transparently. renderPage prefers the cache file, then PDF
 * rendering, then archive decoding, and writes its result back to the cache. RenderSettings
 * carries the caller's choices through that pipeline.
 */
package com.evsanor.pressreader.android.core.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.xml.crypto.DecryptingInputStream;
import com.evsanor.pressreader.android.core.xml.crypto.ManifestReader;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.layout.PageLabel;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import ep.odyssey.PdfDocument;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class PageBitmapLoader {

    /**
     * Bitmap config used for PNG entries only; ARGB_4444 keeps an alpha channel, RGB_565 does not.
     * It is chosen once per process from the SDK level: ARGB_4444 for levels strictly between
     * GINGERBREAD_MR1 and HONEYCOMB_MR2, RGB_565 otherwise.
     */
    private static Bitmap.Config preferredConfig;

    static {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
            preferredConfig = Bitmap.Config.ARGB_4444;
        }
        else {
            preferredConfig = Bitmap.Config.RGB_565;
        }
    }

    /**
     * Returns a two-slot array: slot 0 holds the main page image, slot 1 the foreground overlay or
     * null. A missing archive gives an array of nulls, while an archive with none of the three
     * main entry names gives null itself, so callers must check both. Any Exception or Error,
     * including running out of memory, is printed and whatever was decoded so far is returned.
     */
    public static Bitmap[] loadBitmaps(File zip, int pageNumber, boolean isMutable){
        Bitmap[] bitmaps = new Bitmap[2];

        if (zip == null || !zip.exists()) {
            return bitmaps;
        }

        ZipFile zipFile = null;

        try{
            zipFile = new ZipFile(zip);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inMutable = isMutable;

            // Lookup order for page 3 is "p3.jpg", then "p3.png", then "p3_bg.jpg"; the first
            // entry found wins.
            ZipEntry entry = zipFile.getEntry("p" + pageNumber + ".jpg");

            if (entry == null) {

                entry = zipFile.getEntry("p" + pageNumber + ".png");

                if (entry == null) {
                    
                    entry = zipFile.getEntry("p" + pageNumber + "_bg.jpg");
                    
                    if (entry == null) {
                        return null;
                    } else {
                        bitmaps[0] = decodeEntry(zipFile, entry, options);   
                    }
                    
                } else {
                    // PNG entries switch to the SDK-dependent config; the shared options object
                    // keeps this change for the foreground decode below.
                    options.inPreferredConfig = preferredConfig;
                    bitmaps[0] = decodeEntry(zipFile, entry, options);
                }

            } else {
                bitmaps[0] = decodeEntry(zipFile, entry, options);
            }

            // The overlay is looked up independently of which main entry was found.
            ZipEntry entryFG = zipFile.getEntry("p" + pageNumber + "_fg.png");

            if (entryFG != null) {
                options.inPreferredConfig = preferredConfig;
                bitmaps[1] = decodeEntry(zipFile, entryFG, options);
            }
            else {
                bitmaps[1] = null;
            }

        }
        catch (Exception e) {
            e.printStackTrace();
        }
        catch (Error e) {
            e.printStackTrace();
        }
        finally{
            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            }
            catch (IOException e) {
            }
        }

        return bitmaps;
    }

    /**
     * Decodes one named entry as RGB_565. A missing entry returns null directly; any exception is
     * printed and also yields null, since bitmap is still unset.
     */
    public static Bitmap loadBitmap(File zip, String entryName){
        ZipFile zipFile = null;
        Bitmap bitmap = null;
        try{
            zipFile = new ZipFile(zip);

            ZipEntry entry = zipFile.getEntry(entryName);

            if (entry != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = decodeEntry(zipFile, entry, options);
            }
            else return null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            try {
                if(zipFile != null) zipFile.close();
            }

            catch (IOException e) {
            }
        }

        return bitmap;
    }

    /**
     * The manifest is read again on every call, so a page with an overlay reads it twice. When a
     * key is present the entry is decrypted and the whole decrypted image is buffered in memory
     * before decoding, so memory use is roughly the compressed size plus the decoded bitmap.
     * Without a key the entry is decoded straight from a 64 KB buffered stream. Out-of-memory and
     * any exception both return null.
     */
    private static Bitmap decodeEntry(ZipFile zipFile, ZipEntry entry, BitmapFactory.Options options) {
        InputStream tbis = null;
        ByteArrayOutputStream baos = null;
        try {
            final byte[] opfKey = ManifestReader.readManifest(zipFile);

            if (opfKey != null) {
                tbis = new DecryptingInputStream(zipFile.getInputStream(entry), opfKey);
            } else {
                // unencrypted entries are decoded straight from the stream
                tbis = new BufferedInputStream(zipFile.getInputStream(entry), 64 * 1024);
                return BitmapFactory.decodeStream(tbis, null, options);
            }

            Bitmap bitmap = null;

            final byte[] buffer = new byte[8192];
            baos = new ByteArrayOutputStream(8192);
            int read;
            // The loop stops on a read of 0 as well as on end of stream (-1).
            while ((read = tbis.read(buffer)) > 0) {
                baos.write(buffer, 0, read);
            }
            bitmap = BitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size(), options);

            return bitmap;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                }
            }
            if (tbis != null) {
                try {
                    tbis.close();
                }
                catch (IOException e) {
                }
            }
        }
    }

    /**
     * Builds bounds-only options whose out fields are prefilled from the page layout instead of
     * from a decode. Without an article list the height is the desired height and the width is 0.
     * An unknown page leaves both at their default of 0.
     */
    public static BitmapFactory.Options createBoundsOptions(MyLibraryItem item, int pageNumber, int desiredHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        if (item.articleList == null) {
            options.outHeight = desiredHeight;
            options.outWidth = 0;
            return options;
        }

        Page page = item.articleList.getPage(pageNumber);
        if (page == null) {
            return options;
        }

        options.outWidth = page.bounds.width;
        options.outHeight = page.bounds.height;

        // With no positive desired height, and a nonzero page width, both dimensions end up 0.
        if (desiredHeight <= 0) {
            options.outHeight = options.outHeight * 0 / options.outWidth;
            options.outWidth = 0;
        }
        else {
            // Width keeps the page aspect ratio in integer math: a 1200x1600 page with desired
            // height 800 gives width 1200*800/1600 = 600.
            options.outWidth = options.outWidth * desiredHeight / options.outHeight;
            options.outHeight = desiredHeight;
        }

        return options;
    }

    /**
     * Returns the cached file when present. Otherwise it renders from the PDF document, or from
     * the archive if that gives nothing, and saves the result as JPEG to the cache. When
     * settings.useCache is false the call only fills the cache: an existing cache returns null at
     * once and a freshly rendered bitmap is recycled before returning null. A requested dimension
     * of 0 or less is derived from the other one.
     */
    public static Bitmap renderPage(File cache, MyLibraryItem item, int pageNumber, ZipFile zipFile, int requestedWidth, int requestedHeight, final RenderSettings settings) {
        if (requestedWidth <= 0 && requestedHeight <= 0) {
            return null; //no need to render
        }

        Bitmap cachedBitmap = null;
        if (cache.exists() && cache.length() > 0) {
            if (!settings.useCache) {
                return null;
            }
            //load cached file
            try {
                // Any Throwable, including out-of-memory, is treated like an unreadable file, so
                // the cache is deleted and rebuilt.
                cachedBitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            if (cachedBitmap != null) {//return cached file
                return cachedBitmap;
            }
            //or delete broken cache
            cache.delete();
        }

        Bitmap bitmap = null;
        if (settings.document != null) {
            final int bgColor = item.getIssueType() > 0 ? item.getIssueType() - 0x1000000 : Color.WHITE; 
            
            int thumbnailWidth =  requestedWidth, 
                thumbnailHeight = requestedHeight;

            if (requestedHeight <= 0) {
                // Missing height follows the PDF page aspect: width 300 on a 600x800 page gives
                // (int)(300*800*1.0f/600) = 400.
                thumbnailHeight = (int)(requestedWidth * settings.document.getPageHeight(pageNumber)
                        * 1.0f / settings.document.getPageWidth(pageNumber));
            } 
            else if (requestedWidth <= 0) {
                thumbnailWidth = (int)(requestedHeight * settings.document.getPageWidth(pageNumber)
                        * 1.0f / settings.document.getPageHeight(pageNumber));
            }

            if (thumbnailWidth <= 0 || thumbnailHeight <= 0) {
                return null; //no need to render
            }

            try {
                bitmap = Bitmap.createBitmap(thumbnailWidth, thumbnailHeight, Bitmap.Config.ARGB_8888);
                float xscale = bitmap.getWidth() / settings.document.getPageWidth(pageNumber);
                float yscale = bitmap.getHeight() / settings.document.getPageHeight(pageNumber);

                // A failed render frees the bitmap so the archive path below runs instead.
                if (!settings.document.renderPageToBitmapWithBackground(bitmap, pageNumber, xscale, yscale, bgColor)) {
                    bitmap.recycle();
                    bitmap = null;
                }
                else if (item.articleList != null && bitmap != null) {
                    List<PageLabel> annotations = item.articleList.getPage(pageNumber).annotations;
                    if (annotations != null && !annotations.isEmpty()) {
                        Canvas c = new Canvas(bitmap);
                        for (PageLabel label : annotations) {
                            // Annotations are drawn at the origin with the horizontal scale only.
                            label.draw(c, 0, 0, xscale);
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                // Out-of-memory here drops the PDF result and falls through to the archive path.
                bitmap = null;
            } catch (Exception ignored) {
            }
        }

        boolean saved = false;
        if (bitmap == null && zipFile != null) {
            //load original
            final Bitmap bgBitmap;
            final InputStream bgInputStream;

            BitmapFactory.Options options = settings.decodeOptions;

            // Any earlier cache file is removed so the cache.exists() check after resizing
            // reflects only this run.
            cache.delete();

            InputStream entryInputStream = null;

            try {
                ZipEntry entry = zipFile.getEntry("p" + pageNumber + ".jpg");
                if (entry == null) {
                    entry = zipFile.getEntry("p" + pageNumber + ".png");
                    if (entry == null) {
                        entry = zipFile.getEntry("p" + pageNumber + "_bg.jpg");
                        if (entry == null) {
                            return null;
                        }
                    }
                }

                entryInputStream = zipFile.getInputStream(entry);
                bgInputStream = entryInputStream;
                // Uses the settings' decode options, by default RGB_565 with sample size 2, so a
                // 2000x3000 entry decodes at 1000x1500.
                bgBitmap = BitmapFactory.decodeStream(bgInputStream, null, options);
                if (entryInputStream != null) {
                    // Closed early to release the entry; the finally block closes it again, and
                    // the second close is harmless.
                    entryInputStream.close();
                }

                if (bgBitmap == null) {
                    return null;
                }

                // Canvas drawing needs a mutable bitmap, so an immutable decode is copied and the
                // original recycled.
                bitmap = bgBitmap.isMutable() ? bgBitmap : bgBitmap.copy(Bitmap.Config.RGB_565, true);
                if (bitmap != bgBitmap) {
                    bgBitmap.recycle();
                }

                ZipEntry fgEntry = zipFile.getEntry("p" + pageNumber + "_fg.png");
                if (fgEntry != null) {
                    Canvas canvas = new Canvas(bitmap);
                    entryInputStream = zipFile.getInputStream(fgEntry);
                    Bitmap fgBitmap = BitmapFactory.decodeStream(entryInputStream, null, options);
                    entryInputStream.close();

                    // The overlay is drawn unscaled at the top-left corner, so both entries are
                    // expected to decode to matching sizes.
                    canvas.drawBitmap(fgBitmap, 0, 0, null);
                    fgBitmap.recycle();
                }

                if (requestedHeight <= 0) {
                    // Integer math from the decoded size: width 300 on a 1000x1500 bitmap gives
                    // 300*1500/1000 = 450.
                    requestedHeight = requestedWidth * bitmap.getHeight() / bitmap.getWidth();
                } else if (requestedWidth <= 0) {
                    requestedWidth = requestedHeight * bitmap.getWidth() / bitmap.getHeight();
                }

                // if scaling fails, nothing is returned or cached
                Bitmap originalBitmap = bitmap;
                bitmap = null;
                Bitmap scaledBitmap = null;
                if (settings.resizeEnabled && ImageResize.libraryLoaded) {
                    // The native resizer writes the cache file directly; saved records this so the
                    // JPEG write below is skipped.
                    saveResized(originalBitmap, requestedWidth, requestedHeight, cache);
                    saved = cache.exists();
                    if (cache.exists() && settings.useCache) {
                        scaledBitmap = BitmapFactory.decodeFile(cache.getAbsolutePath());
                    }
                }

                if (scaledBitmap == null) {
                    // Fallback when native resizing is off, unavailable, produced no file, or its
                    // result was not reloaded because caching is off.
                    scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, requestedWidth, requestedHeight, true);
                }

                originalBitmap.recycle();
                bitmap = scaledBitmap;
            } catch (Throwable exception) {
                // Any Throwable leaves bitmap null, so nothing is cached; for example a failed
                // resize after originalBitmap was detached.
                exception.printStackTrace();
            } finally {
                if (entryInputStream != null) {
                    try {
                        entryInputStream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (!saved && bitmap != null) {
            //save the result to the cache file
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(cache);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            } catch (Exception ignored) {
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        if (!settings.useCache) {
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
        return bitmap;
    }

    /**
     * Compresses the bitmap to a temporary JPEG named by the current time in milliseconds, then
     * runs the native resizer from that file into the destination. Resizing is serialized on the
     * ImageResize class, so only one thread resizes at a time. The temporary file is deleted
     * whether or not the resize succeeds. A missing destination afterwards is how callers detect
     * failure.
     */
    public static void saveResized(Bitmap bitmap, int width, int height, File destination) {
        File temp = new File(DataStorageHelper.getCacheSubdir("temp"), System.currentTimeMillis() + ".jpg");

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(temp);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
        finally {
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException e) {
                }
            }
        }

        try {
            if (temp.exists()) {
                synchronized (ImageResize.class)
                {
                    new ImageResize().resize(temp.getAbsolutePath(), destination.getAbsolutePath(), width, height);
                }
            }
        } finally {
            temp.delete();
        }
    }

    /**
     * Options for renderPage. A null document skips PDF rendering, and resizeEnabled enables the
     * native resize path only when its library has loaded.
     */
    public static final class RenderSettings {

        public boolean useCache;
        public final boolean cacheable = true;
        public boolean resizeEnabled;

        public BitmapFactory.Options decodeOptions;
        public PdfDocument document;

        public RenderSettings() {
            this.decodeOptions = new BitmapFactory.Options();
            this.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            // Sample size 2 halves each dimension of archive images decoded in renderPage.
            this.decodeOptions.inSampleSize = 2;
        }
    }
}
