/*
 * Groups a channel's articles into pages of several columns for the endless carousel. It reuses
 * the base adapter's rounds by reporting pages, rather than articles, as the items per round, so
 * getCount and getItemId count pages. Every position wraps to a page index, and each page view is
 * a horizontal row of cells built by the base createArticleView.
 */
package com.evsanor.pressreader.android.se.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.se.feed.FeedParser;

/**
 * The carousel adapter in pages: each item is one page of columnCount articles, columnWidth pixels
 * each, side by side. The page view's tag and its item id are the page index (0..pages-1); the
 * clicked article is then page * columns + the touched column.
 */
public class RssGalleryAdapter extends RssListAdapter {

    private int columnCount = 1;
    private int columnWidth;

    public RssGalleryAdapter(Handler handler, FeedParser.Channel channel, ImageLoaderManager imageLoader) {
        super(handler, channel, imageLoader);
    }

    /** Sets the page shape; the caller then calls notifyDataSetChanged. */
    public void setPageSize(int columns, int columnWidth) {
        // Clamped to at least one column, so getPageCount and the width fallback never divide by
        // zero.
        this.columnCount = Math.max(1, columns);
        this.columnWidth = columnWidth;
    }

    /** Pages in one round: the articles over the columns, rounded up (a partial last page counts). */
    public int getPageCount() {
        // Example: 7 articles in 3 columns give (7 + 2) / 3 = 3 pages. No articles give 0, which
        // makes getCount 0.
        return (getArticleCount() + columnCount - 1) / columnCount;
    }

    @Override
    protected int getItemsPerRound() {
        return getPageCount();
    }

    /** The page at this adapter position (0..pages-1), the dot the pager shows. */
    public int getPageIndex(int position) {
        int pages = getPageCount();
        // The double modulo also maps negative positions into range: with 3 pages, -1 gives ((-1 %
        // 3) + 3) % 3 = 2.
        return pages == 0 ? 0 : ((position % pages) + pages) % pages;
    }

    /** A page index that holds articles: the given page wrapped into 0..pages-1. */
    public int getValidPage(int page) {
        return getPageIndex(page);
    }

    @Override
    public Object getItem(int position) {
        // Returns the page index as the item, not an article, overriding the base lookup that
        // counts articles.
        return getPageCount() == 0 ? null : getPageIndex(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int page = getPageIndex(position);
        // A zero or unset column width falls back to an equal share of the screen, e.g. 1080 px
        // over 3 columns is 360 px.
        int width = columnWidth > 0 ? columnWidth : context.getResources().getDisplayMetrics().widthPixels / columnCount;

        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        int count = getArticleCount();
        for (int column = 0; column < columnCount; column++) {
            // Example: on page 2 with 3 columns the cells take articles 6, 7 and 8; with 7
            // articles only index 6 exists.
            int index = page * columnCount + column;
            View cell;
            if (index < count) {
                cell = createArticleView(context, channel.getArticles().get(index), width);
            } else {
                // The last page may be partial; an empty cell keeps the columns in place.
                cell = new View(context);
            }
            row.addView(cell, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        row.setTag(page);
        // The page is as wide as all its columns together.
        row.setLayoutParams(new Gallery.LayoutParams(width * columnCount, ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }
}
