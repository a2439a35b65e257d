/*
 * Reads a cached rss.xml from the storage directory into ordered channels of articles, plus one
 * derived channel per category name. FeedLoader's constructor does all the work: it binds
 * android.sax listeners to a root element, parses the file as a channels list, and on a SAX
 * failure rebinds to an rss root and parses once more. The listeners share the channel and article
 * being built through Holder objects, so each item's end listener can append to the enclosing
 * channel. Callers read the outcome from result and the loaded flag after construction.
 */
package com.evsanor.pressreader.android.se.feed;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.Html;
import android.util.Xml;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public final class FeedParser
{
  /**
   * Filled only in the loader's finally block, from the category map's values, so its order
   * follows the HashMap and not the feed.
   */
  ArrayList<FeedParser.CategoryChannel> categories;
  /**
   * Holds only channels that ended with at least one article, in document order.
   */
  public ArrayList<FeedParser.Channel> channels = new ArrayList();

  /**
   * Built by the category listener rather than from a channel element; its title is the category
   * text, and its featured and order fields stay at their defaults of false and 0.
   */
  public static final class CategoryChannel extends FeedParser.Channel
  {
  }

  public static class Channel
  {
    protected String title;
    protected boolean featured;
    /**
     * Zero-based position among the non-empty channels, set when the channel element starts.
     */
    protected int order;
    protected ArrayList<Article> articles = new ArrayList();

    public final String getTitle()
    {
      return title;
    }

    public final void setFeatured(boolean paramBoolean)
    {
      featured = paramBoolean;
    }

    public final int getOrder()
    {
      return order;
    }

    public final void setOrder(int paramInt)
    {
      order = paramInt;
    }

    public final ArrayList<FeedParser.Article> getArticles()
    {
      return articles;
    }
  }

  public static class Labeled
  {
    protected String text;

    public final String getText()
    {
      return text;
    }
  }

  public static final class TextItem extends FeedParser.Labeled
  {
    public TextItem(String paramString)
    {
      text = paramString;
    }
  }

  /**
   * Fields stay null until their child element is met; title, description and story content pass
   * through Html.fromHtml before being stored.
   */
  public static final class Article extends FeedParser.Labeled
  {
    public String pubDate;
    public String creator;
    public String link;
    String country;
    public String thumbnailUrl;
    /**
     * Created lazily on the first category element, so null means the item had none; a repeated
     * name is added again.
     */
    ArrayList<String> categoryNames;
    String description;
    public String storyContent;
    String storyImageUrl;

    /**
     * Prefers the description; when it is blank, the story content is run through Html.fromHtml
     * again, and an item with a blank description and no story content yields an empty string.
     */
    public final String getBody()
    {
      if (ParseUtils.isBlank(description))
        return storyContent == null ? "" : Html.fromHtml(storyContent).toString();
      return description;
    }
  }

  public static final class FeedLoader
  {
    /**
     * Replaced by a fresh FeedParser each time listeners are bound, so only the last parse
     * attempt's channels survive.
     */
    public FeedParser result;
    /**
     * Maps each category text to its channel; reset alongside result, and copied into
     * result.categories at the end even when parsing failed.
     */
    HashMap<String, FeedParser.CategoryChannel> categoriesByName;
    /**
     * Starts true and is cleared only when the parse, or both parses, end in an exception.
     */
    public boolean loaded;

    public FeedLoader()
    {
      // The first attempt expects a channels root element wrapping channel elements.
      RootElement localRootElement = new RootElement("channels");
      bindElementListeners(localRootElement);
      loaded = true;
      // A missing or unreadable file raises an exception caught below, which leaves loaded false.
      File localFile = new File(DataStorageHelper.getStorageDir(true), "rss.xml");
      FileInputStream localFileInputStream = null;
      try {
        localFileInputStream = new FileInputStream(localFile);
        Xml.parse(localFileInputStream, Xml.Encoding.UTF_8, localRootElement.getContentHandler());
      } catch (SAXException localSAXException) {
        // Not a list of channels: parse the file again as a single RSS document
        try {
          RootElement localRssElement = new RootElement("rss");
          // Rebinding creates a new result and category map, discarding anything the failed first
          // parse added before it stopped.
          bindElementListeners(localRssElement);
          try {
            // The first stream is closed and the file reopened, since the failed parse has already
            // consumed part of it.
            localFileInputStream.close();
          } catch (IOException localIOException2) {
            localIOException2.printStackTrace();
          }
          localFileInputStream = new FileInputStream(localFile);
          Xml.parse(localFileInputStream, Xml.Encoding.UTF_8, localRssElement.getContentHandler());
        } catch (Exception localException) {
          loaded = false;
          // When the retry also fails, the original SAXException is the one printed, not the
          // retry's exception.
          localSAXException.printStackTrace();
        }
      } catch (Exception localException) {
        loaded = false;
        localException.printStackTrace();
      } finally {
        // Runs on success and failure alike; result and categoriesByName are set before the try,
        // so result.categories is never null after construction, though it may be empty.
        result.categories = new ArrayList(categoriesByName.values());
        if (localFileInputStream != null) {
          try {
            localFileInputStream.close();
          } catch (IOException localIOException5) {
            localIOException5.printStackTrace();
          }
        }
      }
    }

    /**
     * Resets result, categoriesByName and the order counter, then wires callbacks for the channel
     * and item children of the given root. The holders carry state between callbacks: the channel
     * being built, the article being built, and the next order value.
     */
    private void bindElementListeners(RootElement paramRootElement)
    {
      Element localElement1 = paramRootElement.getChild("channel");
      final Holder localHolder1 = new Holder();
      final Holder localHolder2 = new Holder();
      // Counter that gives each non-empty channel its order
      final Holder localHolder3 = new Holder();
      result = new FeedParser();
      categoriesByName = new HashMap();
      localHolder3.value = Integer.valueOf(0);
      localElement1.setStartElementListener(new StartElementListener()
      {
        @Override
        public final void start(Attributes paramAnonymousAttributes)
        {
          // A new channel takes the counter's current value as its order; the counter moves only
          // when a channel is kept, so kept channels get 0, 1, 2 in turn.
          localHolder1.value = new FeedParser.Channel();
          ((FeedParser.Channel)localHolder1.value).setFeatured(ParseUtils.parseBooleanOrFalse(paramAnonymousAttributes.getValue("featured")));
          ((FeedParser.Channel)localHolder1.value).setOrder(((Integer)localHolder3.value).intValue());
        }
      });
      localElement1.getChild("title").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Channel)localHolder1.value).title = paramAnonymousString;
        }
      });
      Element localElement2 = localElement1.getChild("item");
      localElement2.setStartElementListener(new StartElementListener()
      {
        @Override
        public final void start(Attributes paramAnonymousAttributes)
        {
          // Each item start makes a fresh Article that the child listeners fill and the item end
          // listener appends.
          localHolder2.value = new FeedParser.Article();
        }
      });
      localElement2.getChild("title").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).text = Html.fromHtml(paramAnonymousString).toString();
        }
      });
      localElement2.getChild("creator").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).creator = paramAnonymousString;
        }
      });
      localElement2.getChild("category").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          // The same Article instance goes into its own name list and into the category channel,
          // so an item with categories News and Sports appears in both category channels as well
          // as in its feed channel.
          if (((FeedParser.Article)localHolder2.value).categoryNames == null)
            ((FeedParser.Article)localHolder2.value).categoryNames = new ArrayList();
          ((FeedParser.Article)localHolder2.value).categoryNames.add(paramAnonymousString);
          // A known name appends to its existing channel; a new name creates a channel titled with
          // that name and registers it.
          FeedParser.CategoryChannel localCategoryChannel = (FeedParser.CategoryChannel)categoriesByName.get(paramAnonymousString);
          if (localCategoryChannel != null) {
            localCategoryChannel.getArticles().add((FeedParser.Article)localHolder2.value);
          } else {
            localCategoryChannel = new FeedParser.CategoryChannel();
            localCategoryChannel.title = paramAnonymousString;
            localCategoryChannel.articles.add((FeedParser.Article)localHolder2.value);
            categoriesByName.put(paramAnonymousString, localCategoryChannel);
          }
        }
      });
      localElement2.getChild("country").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).country = paramAnonymousString;
        }
      });
      localElement2.getChild("pubDate").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).pubDate = paramAnonymousString;
        }
      });
      localElement2.getChild("thumbnailUrl").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).thumbnailUrl = paramAnonymousString;
        }
      });
      localElement2.getChild("storyimageUrl").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).storyImageUrl = paramAnonymousString;
        }
      });
      // Description and story content are decoded from HTML to plain text before storage, which is
      // the form getBody returns.
      localElement2.getChild("description").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).description = Html.fromHtml(paramAnonymousString).toString();
        }
      });
      localElement2.getChild("story_content").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).storyContent = Html.fromHtml(paramAnonymousString).toString();
        }
      });
      localElement2.getChild("link").setEndTextElementListener(new EndTextElementListener()
      {
        @Override
        public final void end(String paramAnonymousString)
        {
          ((FeedParser.Article)localHolder2.value).link = paramAnonymousString;
        }
      });
      // Appends at item end, after all child text listeners have run, so the channel receives the
      // completed article.
      localElement2.setEndElementListener(new EndElementListener()
      {
        @Override
        public final void end()
        {
          ((FeedParser.Channel)localHolder1.value).articles.add((FeedParser.Article)localHolder2.value);
        }
      });
      localElement1.setEndElementListener(new EndElementListener()
      {
        @Override
        public final void end()
        {
          // A channel with no items is dropped and does not advance the order counter, so the next
          // kept channel reuses its order value.
          if (((FeedParser.Channel)localHolder1.value).getArticles().size() == 0)
            return;
          result.channels.add((FeedParser.Channel)localHolder1.value);
          localHolder3.value = Integer.valueOf(((Integer)localHolder3.value).intValue() + 1);
        }
      });
    }
  }
}
