/*
 * Feeds a RecyclerView a flat list of articles gathered from all channels of a parsed feed,
 * rebuilt on each setItems. ItemHolder builds the rows in code and the RecyclerView reuses them.
 * For that reason onBindViewHolder sets or clears every part of a row from the current article
 * alone: text, visibility, thumbnail and click listener. Thumbnails load through an optional
 * ImageLoaderManager, and changing it or the feed rebinds all rows through notifyDataSetChanged.
 */
package com.evsanor.pressreader.android.se.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.se.feed.FeedParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The vertical RSS list (se.view.rss.RssVerticalView): every article of every channel of the
 * feed, in feed order, as a row with its thumbnail, title, source and date, and the start of its
 * text. Tapping a row opens the article's link in the browser.
 */
public class RssVerticalAdapter extends RecyclerView.Adapter<RssVerticalAdapter.ItemHolder> {

    /**
     * Filled only by setItems. It holds articles in channel order, then in article order within
     * each channel.
     */
    private final List<FeedParser.Article> items = new ArrayList<FeedParser.Article>();
    private ImageLoaderManager imageLoaderManager;

    public RssVerticalAdapter() {
    }

    /** Rows bound from now on load their thumbnails through this loader; null shows none. */
    public void setImageLoaderManager(ImageLoaderManager imageLoaderManager) {
        this.imageLoaderManager = imageLoaderManager;
        // Rebinds the rows so they pick up or drop thumbnails at once.
        notifyDataSetChanged();
    }

    public void setItems(FeedParser feed) {
        // Cleared first, so a null feed leaves the list empty and repeated calls never pile up
        // duplicates.
        items.clear();
        if (feed != null) {
            for (FeedParser.Channel channel : feed.channels) {
                items.addAll(channel.getArticles());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(parent.getContext());
    }

    @Override
    public void onBindViewHolder(ItemHolder holder, int position) {
        final FeedParser.Article article = items.get(position);
        holder.title.setText(article.getText());
        String meta = RssListAdapter.metaLine(article);
        holder.info.setText(meta);
        // A recycled row may have hidden the info line, so its visibility is set on every bind.
        holder.info.setVisibility(meta.length() > 0 ? View.VISIBLE : View.GONE);
        String body = null;
        try {
            body = article.getBody();
        } catch (RuntimeException e) {
            // getBody falls back to the story content, which may be missing as well
        }
        // If getBody threw, body stays null and the line is hidden below, just as for a blank
        // body.
        holder.body.setText(body);
        holder.body.setVisibility(ParseUtils.isBlank(body) ? View.GONE : View.VISIBLE);

        // Clearing the drawable first keeps a recycled row from showing the previous article's
        // thumbnail while the new one loads.
        holder.image.setImageDrawable(null);
        if (imageLoaderManager != null && !ParseUtils.isBlank(article.thumbnailUrl)) {
            holder.image.setVisibility(View.VISIBLE);
            imageLoaderManager.loadImage(holder.image, article.thumbnailUrl);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // A blank link sets a null listener, which also removes one left from an earlier binding
        // of this row.
        holder.itemView.setOnClickListener(ParseUtils.isBlank(article.link) ? null : new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The link is trimmed before parsing, then handed to whichever app handles a
                    // VIEW of that URI.
                    v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(article.link.trim())));
                } catch (ActivityNotFoundException e) {
                    // With no app to handle the link, the tap only logs the stack trace.
                    e.printStackTrace();
                }
            }
        });
    }

    public static final class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;
        final TextView info;
        final TextView body;

        ItemHolder(Context context) {
            // The root row is created here and kept as itemView; the cast below relies on it being
            // this LinearLayout.
            super(new LinearLayout(context));
            LinearLayout row = (LinearLayout) itemView;
            row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            row.setOrientation(LinearLayout.HORIZONTAL);
            int padding = dp(context, 8);
            row.setPadding(padding, padding, padding, padding);

            image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A fixed 80 dp square, with the row padding as the gap to the texts.
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(dp(context, 80), dp(context, 80));
            imageParams.rightMargin = padding;
            row.addView(image, imageParams);

            LinearLayout texts = new LinearLayout(context);
            texts.setOrientation(LinearLayout.VERTICAL);
            // Width 0 with weight 1 lets the text column take all the width the image leaves.
            row.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            title = new TextView(context);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            title.setTextColor(Color.BLACK);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title);

            info = new TextView(context);
            info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            info.setTextColor(Color.GRAY);
            info.setSingleLine(true);
            info.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(info);

            body = new TextView(context);
            body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            body.setTextColor(Color.DKGRAY);
            body.setMaxLines(3);
            body.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(body);
        }

        private static int dp(Context context, int value) {
            // Same rounding as RssListAdapter.dp, repeated here because that one is protected.
            return Math.round(value * context.getResources().getDisplayMetrics().density);
        }
    }
}
