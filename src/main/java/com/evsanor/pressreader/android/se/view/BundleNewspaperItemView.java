/*
 * A grid cell for one publication in a bundle, built on LocalStoreNewspaperView. bind turns off
 * smart mode and decides whether the tint overlay is drawn. setSelected sets or flips the
 * selection and shows the chosen issue date as the title, reloading the thumbnail when that date
 * differs from the current one. drawSelection paints a frame and a translucent fill while
 * selected, and drawOverlay tints a loaded image unless the frame is hidden.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.localstore.LocalStoreNewspaperView;
import com.evsanor.pressreader.android.localstore.NewspapersBaseAdapter;

import java.util.Date;

public class BundleNewspaperItemView extends LocalStoreNewspaperView {
    /**
     * Loaded once per process from the application's resources. mutate keeps the alpha change from
     * affecting other users of the same drawable. All cells share these, so their bounds are set
     * again before each draw.
     */
    protected final static Drawable selectedBackground2;
    protected final static Drawable selectedFrame;
    private boolean selected;
    private boolean frameHidden;
    
    static{
        selectedBackground2 = PressReaderApplication.instance.getResources()
                .getDrawable(R.drawable.bg_bundle_newspaper_selected).mutate();
        selectedFrame = PressReaderApplication.instance.getResources()
                .getDrawable(R.drawable.bg_bundle_newspaper_selected_frame).mutate();

        // An alpha of 125 out of 255 makes the selection fill roughly half transparent.
        selectedBackground2.setAlpha(125);

    }

    public BundleNewspaperItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private Publication item;
    
    public final void bind(int width, int height, ImageLoaderManager cache, 
            ImageLoaderManager.IssueThumbnailRequest data, SubscriptionProduct bundle, boolean frameHidden){
        item = data.issue;
        this.setSmartEnabled(false);
        this.setSmartVisible(false);
        // The tint is hidden when the caller asks, when the bundle is not flexible, or when it is
        // a prepaid date list; for example, a flexible bundle that is not prepaid with false
        // passed in keeps the tint.
        this.frameHidden = frameHidden || !bundle.flexible || bundle.isPrepaidIssueDateList();
        // Draws in grid mode with the publication's title and display order.
        bind(width, height, cache, data, false, NewspapersBaseAdapter.ViewMode.Grid, item.title, "", item.displayOrder, null);
    }

    public final void setSelected(Date date, ImageLoaderManager loader, Boolean selected){
        // A null selected flips the current state; true or false sets it.
        this.selected = (selected != null) ? selected : !this.selected;
        // A selected cell with a date shows that date as its title, in short form in GridSmall
        // mode. The thumbnail reloads only when the date differs from the one already requested.
        if (this.selected && date != null){
            dateText = (NewspapersBaseAdapter.ViewMode.GridSmall.equals(viewMode) ? dateFormatShort : dateFormatLong) .format(date);
            titleLayouts.clear();
            titleLayouts.addLayout(dateText, getTitlePaint(this.titleLayouts.size()));

            if (!this.itemData.date.equals(date)) {
                this.itemData.date = date;
                this.onLoadImage(loader, this.itemData);
            }

        } else {
            // Deselecting, or selecting with no date, clears the date title.
            dateText = "";
            titleLayouts.clear();
        }
        invalidate();
    }

    @Override
    public final void drawSelection(Canvas canvas, Rect imageRect) {
        if (selected){
            //draw selection frame
            selectedFrame.setBounds(imageRect);
            selectedFrame.draw(canvas);
            
            //draw selection overlay inside the frame
            int offset = DisplayUtils.dpToPx(2);
            // The fill is inset 2 dp inside the frame. The caller's imageRect is changed in place,
            // so it is smaller after this call.
            imageRect.set(imageRect.left + offset, imageRect.top + offset, 
                    imageRect.right - offset, imageRect.bottom - offset);
            selectedBackground2.setBounds(imageRect);
            selectedBackground2.draw(canvas);

            final int count = canvas.save();
            canvas.translate(imageRect.right - clipOffset, imageRect.top + clipOffset);

            canvas.restoreToCount(count);

        }

    }

    @Override
    public final void drawOverlay(Canvas canvas, Rect imageRect) {
        // Tints only when the frame is not hidden and an image has loaded.
        if (!frameHidden) {
            if(image == null) return;
            canvas.drawRect(imageRect, tintPaint);
        }
    }
    
    @Override
    public final boolean isShowFreeIcon(){
        // Bundle cells never show the free badge.
        return false;
    }
    
    @Override
    public final boolean isShowFavoriteIcon(){
        // Bundle cells never show the favorite badge.
        return false;
    }


}
