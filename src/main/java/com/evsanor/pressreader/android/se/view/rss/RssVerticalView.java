/*
 * Vertical list of feed items in a RecyclerView with item spacing, shown under a progress bar
 * until loadContent hands the parsed feed to a new RssVerticalAdapter. It creates its own Handler,
 * so it needs no outside handler to receive the posted loadContent. The context-only constructor
 * always builds the views and starts the refresh; the inflation constructor does so only when RSS
 * is enabled and a feed URL is set.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.se.adapter.RssVerticalAdapter;
import com.evsanor.pressreader.android.se.feed.FeedParser;
import com.evsanor.pressreader.android.se.feed.FeedParser.FeedLoader;
import com.evsanor.pressreader.android.view.recycler.SpaceItemDecoration;

public class RssVerticalView extends BaseRssView {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private RssVerticalAdapter adapter;

    public RssVerticalView(Context context) {
        super(context);
        initViews(context);
    }

    public RssVerticalView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
        if (config.rssSupport && !ParseUtils.isBlank(config.rssUrl)) {
            initViews(context);
        }
    }

    /**
     * Creates the handler before refreshIfStale, since both refresh paths that defer loadContent
     * post through it.
     */
    private void initViews(Context context){
        View view = LayoutInflater.from(context).inflate(R.layout.rss_vertical_view, null);
        this.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        recyclerView = (RecyclerView) view.findViewById(R.id.rss_items_view);
        progressBar = (ProgressBar) view.findViewById(R.id.rss_loading_view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(10));

        // Bound to the looper of the constructing thread.
        handler = new Handler();
        refreshIfStale();
    }

    /**
     * Replaces the handler built in initViews; posts made after this call use the new one.
     */
    public void setHandler(Handler handler){
        this.handler = handler;
    }

    @Override
    protected final void loadContent() {
        FeedLoader result = new FeedParser.FeedLoader();
        if (!checkResult(result)) {
            RssVerticalView.this.setVisibility(GONE);
            return;
        }

        progressBar.setVisibility(GONE);
        recyclerView.setVisibility(VISIBLE);
        // A new adapter on each load; setImageLoaderManager later reaches only the latest one.
        adapter = new RssVerticalAdapter();
        adapter.setImageLoaderManager(imageLoaderManager);
        recyclerView.setAdapter(adapter);
        adapter.setItems(result.result);
    }

    /**
     * Stored for the next loadContent and also passed to the adapter if one exists, so it can be
     * called before or after the feed loads.
     */
    public void setImageLoaderManager(ImageLoaderManager imageLoaderManager){
        this.imageLoaderManager = imageLoaderManager;
        if (adapter != null) {
            adapter.setImageLoaderManager(imageLoaderManager);
        }
    }
}
