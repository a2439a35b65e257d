/*
 * Shows the local-store publications as a single-row carousel. Because getColumnCount is 1, each
 * adapter position is one publication, and once there are at least three the count becomes
 * effectively endless, with positions mapped back onto the real groups by modulo. Item size comes
 * from the bounds passed in, which computeCarouselBounds can derive from the view size. Each
 * getView call compares the requested position with the previous one to guess the scroll
 * direction. It then requests thumbnails for the next two positions in that direction, through a
 * shared static cache, into throwaway placeholder targets.
 */
package com.evsanor.pressreader.android.localstore;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.view.ImageTarget;

import java.util.List;

public class CarouselAdapter extends LocalStoreAdapter {
    Rect bounds;
    private Integer lastPosition;
    /**
     * Two invisible image targets, one per preloaded neighbour. Their tags hold the pending
     * request and are cleared on each bind and on trim.
     */
    private final PlaceholderView[] placeholders=new PlaceholderView[]{new PlaceholderView(PressReaderApplication.instance), new PlaceholderView(PressReaderApplication.instance)};

    public CarouselAdapter(Context context, Rect bounds, LayoutMetrics metrics, ImageLoaderManager manager, NewspaperFilter filter, List<Publication> items, ViewOptions viewOptions, ReadStateCache readStateCache) {
        super(context, metrics, manager, filter, items, viewOptions, ViewMode.GridHorizontal, readStateCache);
        this.bounds=bounds;
    }

    /**
     * Phones use 70% of the view height as the width. Tablets take a density-scaled base (423dp
     * below screenSize 4, else 470dp) and cap it at half the height in large-screen portrait, or
     * at 70% of the height less the gutter otherwise. The height is the width divided by 1.34.
     * Example: a phone with height 1000 gives 700 by 522; a tablet at density 2 and screenSize 4,
     * 1200 wide and 1600 high, gives min(940, 800)=800 by 597.
     */
    public static Rect computeCarouselBounds(int viewHeight, int viewWidth, int gutter) {
        int width;
        if(!DisplayUtils.isTablet()) {
            width=((int)(0.7f * viewHeight));
        }
        else {
            int baseSize=(int)(DisplayUtils.density*(DisplayUtils.screenSize<4 ? 423 : 470));
            if (viewHeight >= viewWidth && DisplayUtils.screenSize >= 4) {
                width=Math.min(baseSize, (int)(viewHeight * 0.5f));
            }
            else {
                width=Math.min(baseSize, (int) ((viewHeight - gutter) * 0.7f));
            }
        }
        return new Rect(0,0, width, (int) (width / 1.34f));
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        for(PlaceholderView pView : placeholders) {
            pView.setTag(null);
        }
        // The first call counts as forward. Going from position 7 to 6 counts as backward, so the
        // neighbours preloaded are 5 and 4.
        boolean forward=lastPosition==null || index>=lastPosition;
        lastPosition=index;
        // The group always holds exactly one publication because getColumnCount returns 1.
        final Publication publication = ((ItemData.ItemGroup)getItem(toDataPosition(index))).items.get(0);
        View convertView=view;
        // Carousel styling is applied only when a view is inflated; reused views keep it.
        if(convertView==null) {
            convertView=LayoutInflater.from(this.context).inflate(R.layout.local_store_newspaper_item, null);
            LocalStoreNewspaperView nView = (LocalStoreNewspaperView)convertView.findViewById(R.id.viewItem);
            nView.setBackgroundDrawable(null);
            nView.bindProgress(convertView, true);
            nView.setShowFreeIcon(false);
            nView.setShowFavoriteIcon(true);
            nView.setShadow(R.drawable.carousel_shadow);
            nView.setClearBackgroundOnNoImage(true);
            nView.setImageCache(imageCache);
            nView.setCarousel(true);
        }
        final LocalStoreNewspaperView itemView=(LocalStoreNewspaperView)convertView.findViewById(R.id.viewItem);
        ImageLoaderManager.IssueThumbnailRequest spec=buildImageInfo(publication);
        bindMyLibraryItem(itemView, publication, spec.date);

        itemView.bindItem(bounds.width(), bounds.height(), graphics, null, spec, false, ViewMode.Grid, null);
        itemView.getDownloadProgress().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMyLibraryItem(itemView.getMyLibraryGroupItem(), publication);
                itemView.invalidate();
            }
        });
        // preload the thumbnails of the next items in the scroll direction
        for(int i=0;i<placeholders.length;i++) {
            // Going forward from 10 gives 11 and 12. Near Integer.MAX_VALUE the sum overflows to a
            // negative number, and the range check below skips it.
            int phPos=forward ? this.lastPosition+i+1 : this.lastPosition-(i+1);
            PlaceholderView pView=placeholders[i];
            pView.setTag(null);
            if(phPos>=0 && phPos<getCount()) {
                ImageLoaderManager.IssueThumbnailRequest phSpec=buildImageInfo(((ItemData.ItemGroup)getItem(toDataPosition(phPos))).items.get(0));
                if(phSpec.date!=null) {
                    phSpec.useDateRange=false;
                    phSpec.memoryCache=imageCache;
                    // Only a thumbnail missing from the shared cache is requested, and the
                    // placeholder ignores any bitmap it is handed.
                    Bitmap cachedThumb=phSpec.memoryCache.get(phSpec.buildQuery());
                    if(cachedThumb==null) {
                        pView.setTag(phSpec);
                        graphics.loadIssueThumbnail(pView, phSpec);
                    }
                }
            }
        }
        return convertView;
    }

    private ImageLoaderManager.IssueThumbnailRequest buildImageInfo(Publication publication) {
        ImageLoaderManager.IssueThumbnailRequest spec = new ImageLoaderManager.IssueThumbnailRequest(publication, publication.getLatestIssueDate());
        spec.useDateRange=true;
        spec.scaleMode= ImageLoaderManager.ScaleMode.Width;
        spec.width=bounds.width();
        return spec;
    }

    /**
     * Static, so all carousel adapters share it; with LruCache's default entry size of one, it
     * holds 30 thumbnails.
     */
    private static final android.support.v4.util.LruCache<String, Bitmap> imageCache=new android.support.v4.util.LruCache<String, Bitmap>(30);

    @Override public final void trimBitmapCache() {
        for(PlaceholderView pView : placeholders) {
            pView.setTag(null);
        }
        super.trimBitmapCache();
    }

    private final class PlaceholderView extends View implements ImageTarget {
        public PlaceholderView(Context context) {
            super(context, null);
        }

        @Override
        public final void setImageBitmap(Bitmap bitmap, boolean fromMemoryCache, Object cookie) {
        }
    }

    @Override
    public int getCount() {
        // Below three publications the real count is used, so a short list does not repeat.
        int count=super.getCount();
        if(count<3) {
            return count;
        }
        else {
            // effectively endless so the carousel wraps around
            return Integer.MAX_VALUE;
        }
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(toDataPosition(position));
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(toDataPosition(position));
    }

    /**
     * Example: with 5 real groups, position 12 maps to 2; with no groups, the position is returned
     * unchanged.
     */
    private int toDataPosition(int position) {
        int realCount=super.getCount();
        int ret=position>=realCount && realCount!=0 ? position%realCount : position;
        return ret;
    }

    /**
     * Also called while the superclass constructor sorts and groups, before this class's fields
     * are set, so it must not depend on them.
     */
    @Override
    public final int getColumnCount() {
        return 1;
    }
}
