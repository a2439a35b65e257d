/*
 * Paged gallery variant of RssNativeView that shows a channel's articles several per page, two or
 * four columns depending on orientation, each column an equal share of the screen width. setup
 * sizes the columns before the base setup builds the adapter and selection, then passes the page
 * size to the RssGalleryAdapter and one dot per page to the pager. A touch listener records which
 * column a press landed in, so a click turns the tapped page plus column into an article index
 * sent to the handler. Rotation recomputes the columns and rebuilds dots, selection and page size.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.adapter.RssGalleryAdapter;
import com.evsanor.pressreader.android.se.adapter.RssListAdapter;
import com.evsanor.pressreader.android.se.feed.FeedParser.Channel;
import com.evsanor.pressreader.android.view.ViewUtils;

public class RssLatestNewsNativeView extends RssNativeView {

    /**
     * Pixel width of one column; also the divisor that maps a touch x to a column.
     */
    protected int columnWidth;
    protected int columnCount;
    /**
     * Column of the last ACTION_DOWN, read by onItemClicked.
     */
    protected int selectedColumn;

    public RssLatestNewsNativeView(Context context) {
        super(context);
    }

    public RssLatestNewsNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setup(Handler handler, Channel section, ImageLoaderManager imageLoader) {
        // Must run first because the base setup calls getInitialSelection, which divides by
        // columnCount.
        updateColumns();

        super.setup(handler, section, imageLoader);

        // One dot per page, rounding up: 9 articles over 4 columns give ceil(2.25) = 3 dots.
        pager.createDots((int) Math.ceil((float) this.section.getArticles().size() / columnCount), 0);

        RssGalleryAdapter galleryAdapter = ((RssGalleryAdapter) listView.getAdapter());
        galleryAdapter.setPageSize(columnCount, columnWidth);
        galleryAdapter.notifyDataSetChanged();

        titleView.setVisibility(VISIBLE);
        titleView.setText(this.section.getTitle().toUpperCase());

        listView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Integer division maps x to a column: a 1080-pixel screen with 4 columns
                    // gives width 270, so a touch at x=600 is column 2.
                    selectedColumn = (int) event.getX() / columnWidth;
                }
                // Returning false leaves the event to the list, so clicks and scrolling still
                // reach it.
                return false;
            }
        });

        listView.setBackgroundResource(R.drawable.grey_3);
        pager.setBackgroundResource(R.drawable.grey_3);
    }

    @Override
    protected final void onItemClicked(View v) {
        // The clicked view's tag is read as the page number, 0 if it does not parse.
        int i = ParseUtils.parseIntOrDefault(v.getTag().toString(), 0);

        // Sends what=1 with "order|index"; page 2, column 1 of 4 gives index 9.
        handler.sendMessage(Message.obtain(handler, 1, section.getOrder() + "|" + String.valueOf((i * columnCount + selectedColumn))));
    }

    @Override
    protected final void onItemSelected2(int position, long id) {
        // The item id is treated as the page number here.
        int gallerySelection = (int) id;

        if (gallerySelection * columnCount >= section.getArticles().size()) {
            ((RssGalleryAdapter) listView.getAdapter()).getValidPage(gallerySelection);
        }

        pager.setCurrentItem(((RssGalleryAdapter) listView.getAdapter()).getPageIndex(position));
    }

    private void updateColumns() {
        int core = (Integer) ViewUtils.getScreenSize().first;

        // isLandscape returning 0 gives 2 columns; any other value gives 4.
        columnCount = ViewUtils.isLandscape() == 0 ? 2 : 4;
        columnWidth = core / columnCount;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateColumns();

        listView.setSelection(getInitialSelection());
        // Dot count here uses integer division: 9 articles over 4 columns give 2.
        pager.createDots(section.getArticles().size() / columnCount, 0);
        RssGalleryAdapter adapter = (RssGalleryAdapter) listView.getAdapter();
        adapter.setPageSize(columnCount, columnWidth);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected final RssListAdapter createAdapter(ImageLoaderManager imageLoader) {
        return new RssGalleryAdapter(handler, section, imageLoader);
    }

    @Override
    protected int getInitialSelection() {
        // Page count rounded up, times 10: 9 articles over 4 columns give 9/4 = 2 plus 0.5 for the
        // remainder, rounded to 3, so 30; 8 articles give 2 with no remainder, so 20.
        return Math.round(section.getArticles().size() / columnCount + ((section.getArticles().size() % columnCount != 0) ? 0.5f : 0)) * 10;
    }
}
