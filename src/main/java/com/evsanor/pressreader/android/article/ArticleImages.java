/*
 * Lays out an article's images, apart from a given parent image, as a vertical stack of horizontal
 * thumbnail rows. layoutImages gathers anchors that have a rect, splits them into portrait and
 * landscape lists and groups them into rows; addRowViews then sizes each ImageView and records a
 * requested thumbnail size on its ImageItem. A background task fetches and decodes each thumbnail
 * at that size and posts it to the ImageView tagged with the same ArticleImage. The rows list is
 * shared by these steps and getImages, and each layoutImages call replaces it and all child views.
 */
package com.evsanor.pressreader.android.article;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.ArticleImage;
import com.evsanor.pressreader.android.core.util.ArticleHelper;

import ep.odyssey.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArticleImages extends LinearLayout {
    
    /**
     * Item order is left-to-right display order, which is why the three-portrait case inserts at
     * positions 0 and 2.
     */
    static final class ImageRow {
        public List<ImageItem> items = new ArrayList<ImageItem>();
        public ImageRow() {
            
        }
        public ImageRow(ArticleImage i) {
            items.add(new ImageItem(i));
        }
        
        public final void addItemAt(int pos, ArticleImage img) {
            items.add(pos, new ImageItem(img));
        }
        
        public final void addItem(ArticleImage img) {
            items.add(new ImageItem(img));
        }
    }

    public static final class ImageItem {
        /**
         * Requested thumbnail size in pixels, written by addRowViews and passed to the loader;
         * zero before that.
         */
        public int width;
        public int height;
        public ArticleImage image;
        
        public ImageItem(ArticleImage i) {
            image = i;
        }
    }
    
    public interface ImageClickListener {
        void onImageClick(ArticleImage image);
    }
    
    List<ImageRow> rows;
    /**
     * Set on detach; the thumbnail task checks it to stop loading and posting.
     */
    boolean detached;
    
    private ImageClickListener listener;
    
    public ArticleImages(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new ArrayList<ImageRow>();
        setOrientation(VERTICAL);
    }

    public void setListener(ImageClickListener listener) {
        this.listener = listener;
    }
    
    @Override
    protected void onDetachedFromWindow() {
        detached = true;
        super.onDetachedFromWindow();
    }
    
    /**
     * With horizontal true the widest image wins, otherwise the largest area; ties keep the
     * earlier image since the comparison is strict. The winner is removed from the list, and null
     * is returned only for an empty list.
     */
    private static ArticleImage removeBestImage(List<ArticleImage> images, boolean horizontal) {
        ArticleImage bestImage = null;
        for(ArticleImage i : images) {
            if (horizontal ? bestImage == null || bestImage.rect.width < i.rect.width : bestImage == null || bestImage.rect.width * bestImage.rect.height < i.rect.width * i.rect.height) {
                bestImage = i;
            }
        }
        
        if (bestImage != null) {
            images.remove(bestImage);
        }
        
        return bestImage;
    }
    
    /**
     * Collect images from article anchors
     * @param a article
     * @return list of images
     */
    private static List<ArticleImage> collectImages(Article a) {
        List<ArticleImage> images = new ArrayList<ArticleImage>();
        
        // A null article or anchor list gives an empty list, so layoutImages adds no views.
        if (a == null || a.getAnchors() == null) {
            return images;
        }
        for(ArticleImage anchor : a.getAnchors()) {
            // Anchors without a rect are dropped because all later sizing reads rect.
            if (anchor == null || anchor.rect == null) {
                continue;
            }
            
            images.add(anchor);
        }
        
        return images;
    }
    
    /**
     * Images come back row by row, left to right.
     */
    public List<ArticleImage> getImages() {
        List<ArticleImage> images = new ArrayList<ArticleImage>();
        
        for(ImageRow row : rows) {
            for(ImageItem item : row.items) {
                images.add(item.image);
            }
        }
        return images;
    }
    
    public final void layoutImages(final Article a, final ArticleImage parent, final ImageLoader l, final int ciw) {
        removeAllViews();
        rows = new ArrayList<ImageRow>();
        
        List<ArticleImage> images = collectImages(a);
        // remove matches the parent by equals and does nothing when it is absent.
        images.remove(parent);
        
        if (images.isEmpty()) return;
        
        List<ArticleImage> portraitImages = new ArrayList<ArticleImage>();
        List<ArticleImage> landscapeImages = new ArrayList<ArticleImage>();
        for(ArticleImage i : images) {
            // Square images go to the portrait list.
            if (i.rect.height < i.rect.width) {
                landscapeImages.add(i);
            } else {
                portraitImages.add(i);
            }
        }
        
        // group the images into rows of one to three thumbnails
        while(true) {
            
            // Every branch removes at least one image, so the loop ends here. For four portraits
            // and two landscapes the rows are three portraits, two landscapes, then the last
            // portrait alone.
            if (portraitImages.isEmpty() && landscapeImages.isEmpty()) {
                break;
            }
            
            // Single-image row when exactly one image remains, or as a wide break once the row
            // count is a positive multiple of three, the last row held several images, and a
            // landscape image and more than two images remain; the largest-area landscape is
            // preferred, else the largest portrait.
            if (portraitImages.size() + landscapeImages.size() == 1 || (!landscapeImages.isEmpty() && 
                    portraitImages.size() + landscapeImages.size() > 2
                    && rows.size() % 3 == 0 && rows.size() >= 1 && rows.get(rows.size() - 1).items.size() > 1))
            {
                ImageRow row = new ImageRow();
                row.addItem(removeBestImage(!landscapeImages.isEmpty() ? landscapeImages : portraitImages, false));
                rows.add(row);
                
            } else if(portraitImages.size() + landscapeImages.size() <= 2) {
                ImageRow row = new ImageRow();
                
                if (!landscapeImages.isEmpty() && !portraitImages.isEmpty()) {
                    row.addItem(landscapeImages.remove(0));
                    row.addItem(portraitImages.remove(0));
                }
                
                int c = 0;
                while(c < 2 && row.items.size() < 2) {
                    if (!portraitImages.isEmpty()) {
                        row.addItem(portraitImages.remove(0));
                    } else if (!landscapeImages.isEmpty()) {
                        row.addItem(landscapeImages.remove(0));
                    }
                    c++;
                }
                
                rows.add(row);
                
            } else if (portraitImages.size() >= 3) {
                ImageRow row = new ImageRow();
                row.addItem(removeBestImage(portraitImages, true));
                row.addItemAt(0, portraitImages.remove(0));
                row.addItemAt(2, portraitImages.remove(0));
                rows.add(row);
                
            } else if(landscapeImages.size() >= 2) {
                ImageRow row = new ImageRow();
                row.addItem(landscapeImages.remove(0));
                row.addItem(landscapeImages.remove(0));
                rows.add(row);
                
            } else if(portraitImages.size() + landscapeImages.size() > 1) {
                ImageRow row = new ImageRow();
                
                if (!landscapeImages.isEmpty()) {
                    row.addItem(landscapeImages.remove(0));
                }
                if (!portraitImages.isEmpty()) {
                    row.addItem(portraitImages.remove(0));
                }
                if (row.items.size() < 2) {
                    if (!portraitImages.isEmpty()) {
                        row.addItem(portraitImages.remove(0));
                    }
                }
                
                rows.add(row);
            }
            
        }
        
        // Sizes must exist before the task starts, because it passes each item's width and height
        // to the loader.
        addRowViews(ciw);
        
        if (rows.isEmpty()) {
            return;
        }
        
        // Thumbnails load one by one on the common queue; a failed decode skips only that image,
        // while detachment or a finishing activity ends the whole task.
        PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task("ArticleImagesThumbnails") {
            
            @Override
            public void run() {
                for(int r = 0; r < rows.size(); r++) {
                    ImageRow row = rows.get(r);
                    for(int c = 0; c < row.items.size(); c++) {
                        ImageItem t = row.items.get(c);
                        final ArticleImage image = t.image;
                        File thumbnail = ArticleHelper.getArticleImage(l, image, t.width, t.height);
                        
                        final Bitmap bitmap = BitmapFactory.decodeFile(thumbnail.getAbsolutePath());
                        if (detached || ((Activity) getContext()).isFinishing()) {
                            return;
                        }
                        if (bitmap != null) {
                            MainHandlerHolder.initMainHandler();
                            MainHandlerHolder.mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (detached || ((Activity) getContext()).isFinishing()) {
                                        return;
                                    }
                                    // If no view carries this image's tag any more, the bitmap is
                                    // dropped.
                                    ImageView v = (ImageView) findViewWithTag(image);
                                    if (v != null) {
                                        v.setImageBitmap(bitmap);
                                    }
                                }
                            });
                        }
                        
                    }
                }
            }
        });
    }

    private void addRowViews(final int ciw) {
        for(int r = 0; r < rows.size(); r++) {
            ImageRow row = rows.get(r);
            LinearLayout layout = new LinearLayout(getContext(), null);
            layout.setOrientation(HORIZONTAL);
            addView(layout);
            for(int c = 0; c < row.items.size(); c++) {
                ImageView v = new ImageView(getContext(), null);
                ImageItem t = row.items.get(c);
                final ArticleImage a = t.image;
                v.setTag(a);
                
                int marginX = DisplayUtils.dpToPx(5);
                int thumbnailMaxHeight = DisplayUtils.dpToPx(103);
                // Slots share ciw after the gaps: at a density where 5dp is 10 px, ciw 1000 gives
                // two slots of (1000 - 10) / 2 = 495 px. In a three-image row the middle slot
                // gains 20dp and each side loses 10dp, keeping the total.
                int thumbnailMaxWidth = (ciw - (marginX * (row.items.size() - 1))) / row.items.size();
                if (row.items.size() == 3) {
                    if (c == 1) {
                        thumbnailMaxWidth += DisplayUtils.dpToPx(10) * 2;
                    } else {
                        thumbnailMaxWidth -= DisplayUtils.dpToPx(10);
                    }
                }
                
                // A lone image spans all of ciw, with slot height from its aspect ratio instead of
                // 103dp.
                if (row.items.size() == 1) {
                    thumbnailMaxHeight = (int) (1.0f * ciw * a.rect.height / a.rect.width);
                    thumbnailMaxWidth = ciw;
                }
                
                // The requested size covers the slot: width starts at the slot width, and if the
                // height falls short it is raised to the slot height and width scaled up. A 600 by
                // 200 rect in a 495 by 206 slot gives 495 by 165, then 618 by 206.
                t.width = thumbnailMaxWidth;
                t.height = (int) (1.0f * t.width * a.rect.height / a.rect.width);
                if (t.height < thumbnailMaxHeight) {
                    t.height = thumbnailMaxHeight;
                    t.width = (int) (1.0f * t.height * a.rect.width / a.rect.height);
                }
                
                // With MATRIX the drawable is drawn from the top-left at the matrix scale rather
                // than fitted to the slot.
                v.setScaleType(ImageView.ScaleType.MATRIX);
                Matrix m = new Matrix();
                m.setScale(1, 1);
                
                if (t.width < thumbnailMaxWidth || t.height < thumbnailMaxHeight) {
                    float scale = 1;
                    float scaleX = 1.0f * t.width / thumbnailMaxWidth * scale;
                    float scaleY = 1.0f * t.height / thumbnailMaxHeight * scale;
                    m.preScale(scaleX, scaleY);
                }
                
                v.setImageMatrix(m);
                // All items get a top margin and all but the first a left margin, the same gap
                // subtracted above.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailMaxWidth, thumbnailMaxHeight);
                if (c > 0) {
                    params.leftMargin = marginX;
                }
                
                params.topMargin = marginX;
                layout.addView(v, params);
                v.setOnClickListener(new OnClickListener() {
                    
                    @Override
                    public void onClick(View view) {
                        // The image comes from the clicked view's tag; without a listener the
                        // click is ignored.
                        if (listener != null) {
                            listener.onImageClick((ArticleImage)view.getTag());
                        }
                    }
                });
            }
        }
    }
    
}
