/*
 * A slider row that shows one page thumbnail with its page number and a current-section marker.
 * PageSliderPagesRowPair fills the page, library, zip, slider and range fields and sets the row
 * width. setPreviewActive renders the thumbnail on demand and releases it when turned off.
 * Detaching from the window also frees the bitmap and drops the references.
 */
package com.evsanor.pressreader.android.pageslider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.graphics.PageBitmapLoader;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.zip.ZipFile;

public class PageSliderPagesRow extends LinearLayout {
    public final int itemPadding;
    final int imageHeight;
    final View root;
    public final View imagesLayout;
    public final View currentMarker;
    public final TextView pageNumber;
    public final ImageView previewImage;
    ZipFile zipFile;
    PageSliderView slider;
    MyLibraryItem library;
    public Page pageItem;
    Bitmap bitmap;
    /**
     * Bound to the main looper so the rendered bitmap is handed to the ImageView on the UI thread.
     */
    private final Handler handler;
    /**
     * True once a bitmap, rendered or placeholder, has been produced; a throw leaves it false, so
     * the next activation tries again.
     */
    private boolean loaded;
    int[] pageRange;
    int imageWidth;

    public int getImageWidth() {
        return imageWidth;
    }

    public PageSliderPagesRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.page_slider_pages_row_item, this);
        itemPadding = PressReaderApplication.instance.getResources().getDimensionPixelSize(R.dimen.slider_item_padding);
        imageHeight = PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.slider_item_image_height);
        root = findViewById(R.id.pageSliderRoot);
        imagesLayout = findViewById(R.id.imagesLayout);
        currentMarker = findViewById(R.id.viewSliderCurrent);
        pageNumber = (TextView) findViewById(R.id.txtSliderPageNumber);
        previewImage = (ImageView) findViewById(R.id.imagePageSliderPreview);
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onDetachedFromWindow() {
        recycleBitmap();
        pageItem = null;
        library = null;
        zipFile = null;
        super.onDetachedFromWindow();
    }

    /**
     * Adds to the existing horizontal padding instead of replacing it, so repeated calls add up: a
     * left padding of 4 plus padHorizontalAllign 8 gives 12. Top and bottom padding are kept.
     */
    static void applyPadding(View view, int padHorizontalAllign, int padHorizontalOpposite) {
        int left = view.getPaddingLeft() + padHorizontalAllign;
        int right = view.getPaddingRight() + padHorizontalOpposite;
        view.setPadding(left, view.getPaddingTop(),
                        right, view.getPaddingBottom());
    }

    /**
     * Activating renders at most once until the row is deactivated; deactivating clears the image
     * and recycles the bitmap, so the next activation renders again.
     */
    public final void setPreviewActive(boolean previewActive) {
        if(previewActive){
            if (!loaded) {
                try {
                    PageBitmapLoader.RenderSettings settings = new PageBitmapLoader.RenderSettings();
                    settings.useCache = true;
                    // The slider's PDF document is used only when there is no zip file.
                    settings.document = slider.getPdfDocument();
                    if (zipFile != null) {
                        settings.document = null;
                    }

                    File file = library.getThumbnail(true, pageItem.pageNumber, 0, imageHeight);
                    // With a document or a non-empty first thumbnail file, decoding is resized and
                    // uses RGB_565; otherwise the other thumbnail variant is passed to the
                    // renderer.
                    if (settings.document != null || (file.exists() && file.length() > 0)) {
                        settings.resizeEnabled = true;
                        settings.decodeOptions = new BitmapFactory.Options();
                        settings.decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
                    } else {
                        file = library.getThumbnail(false, pageItem.pageNumber, 0, imageHeight);
                    }

                    Bitmap bmp = PageBitmapLoader.renderPage(file, library, pageItem.pageNumber,
                                                             zipFile, 0, imageHeight,
                                                             settings);

                    loaded = true;
                    // If rendering returns nothing, a white placeholder with the slider item width
                    // and imageHeight is shown instead.
                    if (bmp == null) {
                        bmp = Bitmap.createBitmap(PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.slider_item_width), imageHeight, Bitmap.Config.RGB_565);
                        Canvas canvas = new Canvas(bmp);
                        canvas.drawColor(Color.WHITE);
                    }
                    Matrix matrix = new Matrix();
                    matrix.setScale(1, -1);
                    bitmap = bmp;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            previewImage.setImageBitmap(bitmap);
                        }
                    });
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        else {
            // The image is cleared before recycling so the ImageView no longer holds a recycled
            // bitmap.
            if(loaded){
                previewImage.setImageBitmap(null);
                loaded = false;
            }
            recycleBitmap();
        }
    }

    private void recycleBitmap(){
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * The marker shows only when currentItem falls in this row's section range and the row's page
     * has a non-empty section name; INVISIBLE keeps its space in the layout. Needs pageItem to be
     * bound.
     */
    public final void updateCurrentMarker(Page currentItem) {
        boolean isCurrent = pageRange != null && currentItem.pageNumber >= pageRange[0]
                                                && currentItem.pageNumber <= pageRange[1];
        currentMarker.setVisibility(isCurrent && pageItem.sectionName != null && pageItem.sectionName.length() != 0 ? View.VISIBLE : View.INVISIBLE);
    }
}
