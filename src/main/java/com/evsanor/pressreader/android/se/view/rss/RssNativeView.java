/*
 * Horizontal strip for one feed channel: setup inflates the rss_view layout, fills an RssListView
 * from the adapter that createAdapter returns, and keeps a DotPager in step with the selected
 * item. Subclasses change its behaviour by overriding createAdapter, getInitialSelection,
 * onItemSelected2 and onItemClicked, which setup calls or wires to the list. Clicks go out as
 * message 1 on the handler, with the channel order and the item tag joined by a bar. The
 * constructors only store the context; nothing is shown until setup is called.
 */
package com.evsanor.pressreader.android.se.view.rss;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;
import com.evsanor.pressreader.android.se.adapter.RssListAdapter;
import com.evsanor.pressreader.android.se.feed.FeedParser.Channel;
import com.evsanor.pressreader.android.view.DotPager;

public class RssNativeView extends LinearLayout {

    protected Handler handler;
    protected Channel section;

    protected RssListView listView;
    protected DotPager pager;
    protected TextView titleView;

    protected Context context;

    public RssNativeView(Context context) {
        super(context);
        this.context = context;
    }

    public RssNativeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Assigns handler and section before createAdapter and getInitialSelection, which both read
     * them; each call inflates and adds another copy of the layout.
     */
    public void setup(Handler handler, Channel section, ImageLoaderManager imageLoader) {

        View v = LayoutInflater.from(context).inflate(R.layout.rss_view, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.handler = handler;
        this.section = section;

        titleView = (TextView) v.findViewById(R.id.rss_title);

        listView = (RssListView) v.findViewById(R.id.rss_list_view);
        pager = (DotPager) v.findViewById(R.id.pager);

        listView.setAdapter(createAdapter(imageLoader));
        // Starts at articles times 10: 6 articles select position 60.
        listView.setSelection(getInitialSelection());
        // One dot per article; the gallery subclass replaces this count after the call.
        pager.createDots(this.section.getArticles().size(), 0);

        LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        listView.setLayoutParams(listParams);

        listView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Delegates so subclasses can map position and id to a page instead.
                onItemSelected2(position, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onItemClicked(view);
            }
        });
    }

    protected void onItemSelected2(int position, long id) {
        // The id is used directly as the dot index.
        pager.setCurrentItem((int) id);
    }

    protected void onItemClicked(View v) {
        // With channel order 3 and tag 5 the message object is "3|5"; String.valueOf gives "null"
        // when the tag is null.
        handler.sendMessage(Message.obtain(handler, 1, section.getOrder() + "|" + String.valueOf(v.getTag())));
    }

    protected RssListAdapter createAdapter(ImageLoaderManager imageLoader) {
        return new RssListAdapter(handler, section, imageLoader);
    }

    protected int getInitialSelection() {
        return section.getArticles().size() * 10;
    }
}
