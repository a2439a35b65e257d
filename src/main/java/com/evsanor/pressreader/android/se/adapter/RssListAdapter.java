/*
 * Serves one channel's articles to a Gallery as a long, repeating list. getCount multiplies the
 * items per round by ROUNDS, and every position maps back to an index by modulo, so any position
 * resolves to a real item. Subclasses change the item unit by overriding getItemsPerRound and
 * share createArticleView, which builds each article cell entirely in code. metaLine is also used
 * by the vertical adapter. A null channel counts as empty.
 */
package com.evsanor.pressreader.android.se.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.feed.FeedParser;

/**
 * Adapter of the endless RSS carousel (se.view.rss.RssListView): the articles of one channel,
 * repeated ROUNDS times so the list scrolls both ways from its middle. Each item view carries the
 * article index (0..articles-1) as its tag, and getItemId gives the same index, which the view
 * uses for its dot pager and for the handler message "channelOrder|index".
 */
public class RssListAdapter extends BaseAdapter {

    /** How many times the items repeat; the views start at 10 rounds in. */
    protected static final int ROUNDS = 1000;

    protected final Handler handler;
    /**
     * May be null. getArticleCount then reports 0, and a zero getCount keeps the views from asking
     * for items.
     */
    protected final FeedParser.Channel channel;
    protected final ImageLoaderManager imageLoader;

    public RssListAdapter(Handler handler, FeedParser.Channel channel, ImageLoaderManager imageLoader) {
        this.handler = handler;
        this.channel = channel;
        this.imageLoader = imageLoader;
    }

    protected final int getArticleCount() {
        return channel == null ? 0 : channel.getArticles().size();
    }

    /** The number of distinct items one round holds (articles here, pages in the gallery). */
    protected int getItemsPerRound() {
        return getArticleCount();
    }

    @Override
    public int getCount() {
        int n = getItemsPerRound();
        // The product is taken as a long and capped at Integer.MAX_VALUE, so a large count cannot
        // overflow; 25 articles give 25000 positions.
        return n <= 0 ? 0 : (int) Math.min((long) n * ROUNDS, Integer.MAX_VALUE);
    }

    @Override
    public Object getItem(int position) {
        int n = getArticleCount();
        // Counts articles rather than items per round, so a subclass that pages its items
        // overrides this, as the gallery does.
        return n == 0 ? null : channel.getArticles().get(position % n);
    }

    @Override
    public long getItemId(int position) {
        int n = getItemsPerRound();
        // Position 2503 with 25 items gives id 3, the same id in every round.
        return n == 0 ? 0 : position % n;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context context = parent.getContext();
        int index = (int) getItemId(position);
        // Cells are at most 300 dp wide and never wider than the screen: at density 2 on a 1080 px
        // screen, min(1080, 600) = 600 px.
        int width = Math.min(context.getResources().getDisplayMetrics().widthPixels, dp(context, 300));
        View view = createArticleView(context, channel.getArticles().get(index), width);
        // The tag is the article index, not the adapter position.
        view.setTag(index);
        view.setLayoutParams(new Gallery.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return view;
    }

    /** One article: its thumbnail, its title (up to 3 lines) and a line with its source and date. */
    protected final View createArticleView(Context context, FeedParser.Article article, int width) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(context, 6);
        item.setPadding(padding, padding, padding, padding);

        ImageView image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The image slot is full width and a fixed 110 dp tall.
        item.addView(image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 110)));
        // A missing loader or a blank thumbnail URL sets the image GONE, so no empty gap remains
        // above the title.
        if (imageLoader != null && !ParseUtils.isBlank(article.thumbnailUrl)) {
            imageLoader.loadImage(image, article.thumbnailUrl);
        } else {
            image.setVisibility(View.GONE);
        }

        TextView title = new TextView(context);
        title.setText(article.getText());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        title.setTextColor(Color.BLACK);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setPadding(0, padding, 0, 0);
        item.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        String meta = metaLine(article);
        // The info line is added only when a creator or date exists; an article with neither shows
        // just the image and title.
        if (meta.length() > 0) {
            TextView info = new TextView(context);
            info.setText(meta);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            info.setTextColor(Color.GRAY);
            info.setSingleLine(true);
            info.setEllipsize(TextUtils.TruncateAt.END);
            info.setGravity(Gravity.START);
            item.addView(info, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // Only a minimum; getView also fixes the cell width through its layout parameters.
        item.setMinimumWidth(width);
        return item;
    }

    /** "creator · pubDate", leaving out whichever is blank. */
    public static String metaLine(FeedParser.Article article) {
        // Example: creator " Desk " and pubDate " Mon " give "Desk · Mon". A date alone gives
        // "Mon", and neither gives an empty string.
        StringBuilder sb = new StringBuilder();
        if (!ParseUtils.isBlank(article.creator)) {
            sb.append(article.creator.trim());
        }
        if (!ParseUtils.isBlank(article.pubDate)) {
            if (sb.length() > 0) {
                // The separator goes in only when a creator came first.
                sb.append(" \u00b7 ");
            }
            sb.append(article.pubDate.trim());
        }
        return sb.toString();
    }

    protected static int dp(Context context, int value) {
        // Converts dp to pixels with rounding: 6 dp at density 1.5 is 9 px.
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
