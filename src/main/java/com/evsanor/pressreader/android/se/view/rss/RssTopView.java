/*
 * Header view that shows the first non-empty channel of the feed in one RssNativeView under the
 * app logo. The constructor inflates the header layout with the loading indicator visible, wires
 * the logo to send message 0 on the handler, and then calls refreshIfStale. loadContent later
 * fills the native view and swaps the indicator for the content, or hides the whole header when
 * the feed result is not loaded or no channel has articles.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.se.feed.FeedParser;
import com.evsanor.pressreader.android.se.feed.FeedParser.Channel;
import com.evsanor.pressreader.android.se.feed.FeedParser.FeedLoader;

public class RssTopView extends BaseRssView {

    private RssNativeView newsView;

    private View contentFrame;
    private View loadingView;

    public RssTopView(Context context, Handler handler, ImageLoaderManager imageLoaderManager) {
        super(context, handler);

        this.imageLoaderManager = imageLoaderManager;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        View v;
        v = LayoutInflater.from(context).inflate(R.layout.rss_header_view, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Looked up on this view itself, which holds the inflated layout as its child.
        contentFrame = findViewById(R.id.rss_view_frame);
        loadingView = findViewById(R.id.rss_loading);
        contentFrame.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        newsView = (RssNativeView) findViewById(R.id.rss_view);

        findViewById(R.id.app_logo).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty message, what=0, on the handler given to the constructor.
                        RssTopView.this.handler.sendMessage(Message.obtain(RssTopView.this.handler, 0));
                    }
                }
        );

        // Called last since loadContent may run inline and needs the views found above.
        refreshIfStale();
    }

    @Override
    protected final void loadContent() {
        FeedLoader result = new FeedParser.FeedLoader();
        if (!checkResult(result)) {
            RssTopView.this.setVisibility(View.GONE);
            return;
        }

        Channel section;
        int iter = 0;
        // Skips empty channels; hides the header when every channel is empty.
        do {
            section = result.result.channels.get(iter++);
        } while (section.getArticles().size() == 0 && iter < result.result.channels.size());
        // The loop ends at the first channel with articles or at the last channel, so sizes 0, 0,
        // 4 stop on the third; this check catches a last channel that is also empty.
        if (section.getArticles().size() == 0) {
            RssTopView.this.setVisibility(View.GONE);
            return;
        }

        // Content is shown only after setup has filled the view.
        newsView.setup(handler, section, imageLoaderManager);

        contentFrame.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }
}
