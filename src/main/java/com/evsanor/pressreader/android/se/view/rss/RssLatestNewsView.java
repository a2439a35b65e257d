/*
 * Full-screen RSS view that shows every non-empty channel of the feed as its own
 * RssLatestNewsNativeView gallery, stacked in one frame. The constructor builds the layout and
 * calls refreshIfStale only when RSS is enabled and a feed URL is set; otherwise the view stays
 * empty. A loading indicator stands in for the content frame until loadContent swaps them and adds
 * one gallery per channel, or hides the whole view when the feed result is not loaded.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.se.feed.FeedParser;
import com.evsanor.pressreader.android.se.feed.FeedParser.Channel;
import com.evsanor.pressreader.android.se.feed.FeedParser.FeedLoader;

import java.util.Calendar;

public class RssLatestNewsView extends BaseRssView {

    private Context context;

    private View contentFrameParent;
    private LinearLayout contentFrame;
    private View loadingView;

    public RssLatestNewsView(Context context, Handler handler, ImageLoaderManager imageLoaderManager) {
        super(context, handler);

        this.context = context;
        this.imageLoaderManager = imageLoaderManager;

        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        AppConfig config = (AppConfig) PressReaderApplication.instance.getAppConfig();
        // With RSS off or a blank URL the view fields stay null and no refresh starts from this
        // view, so its loadContent is not reached.
        if (config.rssSupport && !ParseUtils.isBlank(config.rssUrl)) {
            View v = LayoutInflater.from(context).inflate(R.layout.rss_top_news_view, null);
            addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            contentFrame = (LinearLayout) v.findViewById(R.id.rss_view_frame);
            contentFrameParent = v.findViewById(R.id.rss_view_frame_parent);
            loadingView = v.findViewById(R.id.rss_loading);
            contentFrameParent.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            // rssCopyright is used as a format pattern with the current year as its argument.
            String copyright = String.format(((AppConfig) PressReaderApplication.instance.getAppConfig()).rssCopyright,
                    Calendar.getInstance().get(Calendar.YEAR));
            ((TextView) v.findViewById(R.id.rss_copyright)).setText(copyright);

            // Called last because loadContent may run inline here and needs the views found above.
            refreshIfStale();
        }
    }

    @Override
    protected final void loadContent() {

        // The result is checked before use; the view is hidden when the feed did not load.
        FeedLoader result = new FeedParser.FeedLoader();
        if (!checkResult(result)) {
            setVisibility(View.GONE);
            return;
        }

        Channel section;
        LayoutParams itemParams;
        RssNativeView rssView;

        contentFrameParent.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);

        for (Channel asection : result.result.channels) {
            // Channels with no articles get no gallery.
            if (asection.getArticles().size() == 0) {
                continue;
            }
            section = asection;
            itemParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rssView = new RssLatestNewsNativeView(context);
            rssView.setLayoutParams(itemParams);
            // Index getChildCount() - 1 puts each gallery before the frame's last child, keeping
            // that child at the bottom and channels in feed order; on an empty frame -1 appends.
            // The params passed here replace those set just above.
            contentFrame.addView(rssView, contentFrame.getChildCount() - 1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            rssView.setup(handler, section, imageLoaderManager);
        }
    }
}
