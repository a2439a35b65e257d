/*
 * Sets up a platform Gallery once, from whichever constructor builds it, so items sit edge to
 * edge, stay fully opaque and report a selection only when scrolling settles.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The horizontal list an RSS view scrolls: a carousel that keeps one item selected (centred) and
 * reports it through the OnItemSelectedListener. It is endless because its adapters
 * (se.adapter.RssListAdapter and RssGalleryAdapter) repeat their items many times and the views
 * start in the middle (setSelection(count * 10)).
 */
@SuppressWarnings("deprecation")
public class RssListView extends Gallery {

    public RssListView(Context context) {
        super(context);
        // Each constructor ends in init, so a view inflated from XML gets the same settings as one
        // made in code. Any spacing or alpha given in the XML is overridden here.
        init();
    }

    public RssListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RssListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Items sit side by side at full opacity: a page of the gallery variant is as wide as
        // the screen, and the default Gallery style overlaps and dims the unselected items.
        setSpacing(0);
        setUnselectedAlpha(1.0f);
        setHorizontalFadingEdgeEnabled(false);
        // The dot pager follows the item that stays selected once a fling stops.
        setCallbackDuringFling(false);
    }
}
