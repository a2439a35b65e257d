/*
 * Models one newspaper issue as ordered sections of articles plus a lookup of pages by number. It
 * is built either from a server response or from a saved library item. loadIssue attaches SAX
 * listeners to the request's response elements before sending, so the issue fills as elements are
 * parsed; fromLibrary converts layout pages instead. Both drop sections without articles, return
 * null when none remain, and then restore the reading position and opened-article list from the
 * radio table for the issue's service. The index accessors throw on bad indices, except
 * getArticle, which returns null.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.SparseArray;

import com.evsanor.pressreader.android.core.db.RadioTable;
import com.evsanor.pressreader.android.core.layout.Bounds;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.xml.sax.Attributes;

import rx.functions.Func1;

public final class Issue
{
    public String region;
    public String issueKey;
    public String subtitle;
    public String issueTitle;
    public String pageUrlTemplate;

    /**
     * loadIssue fills these three fields from the issue element's attributes, and fromLibrary
     * zeroes them or derives them from the item.
     */
    public int freePlayDuration;
    public int freeArticles;
    public boolean voteDisabled;

    /**
     * Holds sections in parse order or first-seen order; getSection, lastSectionIndex and the
     * article accessors all index into this list.
     */
    final List<Section> sections = new ArrayList<Section>();
    /**
     * Keyed by page number without boxing; a repeated page number replaces the earlier page.
     */
    final SparseArray<Page> pagesByNumber = new SparseArray<Page>();
    public Service service;
    /**
     * Both start at 0 and change only when a stored radio row exists for the issue.
     */
    public int currentArticle = 0;
    public int currentSection = 0;
    /**
     * utilized for storing of the opened articles
     */
    public final List<String> openedArticles = new ArrayList<>();

    private Issue()
    {
    }

    /**
     * Returns -1 for an issue without sections, though both factories return null rather than hand
     * out such an issue.
     */
    public final int lastSectionIndex()
    {
        return sections.size() - 1;
    }

    public final Section getSection(int sectionIndex)
    {
        return sections.get(sectionIndex);
    }

    /**
     * Unlike getSection and lastArticleIndex, an out-of-range section or article index is logged
     * and yields null instead of throwing, so callers must check the result for null.
     */
    public final Article getArticle(int sectionIndex, int articleIndex)
    {
        try
        {
            return sections.get(sectionIndex).articles.get(articleIndex);
        }
        catch (IndexOutOfBoundsException ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Throws IndexOutOfBoundsException for a bad section index. An empty section would give -1,
     * but both loaders remove empty sections.
     */
    public final int lastArticleIndex(int sectionIndex)
    {
        return sections.get(sectionIndex).articles.size() - 1;
    }

    /**
     * Replaces issueTitle with the title followed by the date in parentheses. The date uses a
     * two-digit day, a short English month and a four-digit year, whatever the device locale.
     */
    public final void updateTitle(String title, Date pubDate)
    {
        this.issueTitle = String.format("%1$s (%2$s)", title,
                new SimpleDateFormat("dd MMM yyyy", Locale.US).format(pubDate));
    }

    /**
     * The argument is unboxed, so passing null throws NullPointerException; an unknown page number
     * returns null.
     */
    public final Page getPage(Integer pageNumber)
    {
        return pagesByNumber.get(pageNumber);
    }

    public static Issue loadIssue(final String cid, final Date issueDate, final Service service)
    {
        final Issue issue = new Issue();
        issue.service = service;
        // The key is the cid followed directly by eight digits for year, month and day, with no
        // separator.
        issue.issueKey = cid +
                new SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate);

        final HttpRequestHelper helper = new HttpRequestHelper(
                "get-newspaper-radio");
        // The request body carries the same date in dashed year-month-day form. Locale.US keeps
        // the month and digit text independent of the device locale.
        helper.extraXml = String.format("<cid>%s</cid><issueDate>%s</issueDate>",
                cid, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(issueDate));

        final Element issueElement = helper.responseElement.getChild("issue");
        issueElement.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                // parseInt throws if either attribute is missing or not numeric. vote-disabled
                // counts as true only for the exact text 1.
                issue.freePlayDuration = Integer.parseInt(attributes
                        .getValue("free-play-duration"));
                issue.freeArticles = Integer.parseInt(attributes
                        .getValue("free-articles"));
                issue.voteDisabled = "1".equals(attributes
                        .getValue("vote-disabled"));
            }
        });

        final Element pageImageUrlElement = helper.responseElement
                .getChild("page-image-url");
        pageImageUrlElement.setEndTextElementListener(new EndTextElementListener()
        {
            @Override
            public void end(String body)
            {
                // The two %s placeholders are filled later with height and then page, in that
                // order.
                issue.pageUrlTemplate = body + "&height=%s&page=%s";
            }
        });

        final Element pageElement = helper.responseElement.getChild("pages")
                .getChild("page");
        pageElement.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                issue.pagesByNumber
                        .put(Integer.parseInt(attributes.getValue("page-number")),
                                new Page(attributes));
            }
        });

        // Tracks the section whose start element came last, so that article elements attach to it;
        // the section and article listeners share it.
        final Holder<Section> section = new Holder();

        final Element sectionElement = helper.responseElement
                .getChild("sections").getChild("section");
        sectionElement.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                // a section without articles is dropped when the next one starts
                if (section.value != null && section.value.articles.size() == 0)
                {
                    // The empty section is always the last one added, so removing the final
                    // element drops exactly that section.
                    issue.sections.remove(issue.sections.size() - 1);
                }

                section.value = new Section(attributes);
                issue.sections.add(section.value);

            }
        });

        final Element articleElement = sectionElement.getChild("articles")
                .getChild("article");
        articleElement.setStartElementListener(new StartElementListener()
        {
            @Override
            public void start(Attributes attributes)
            {
                // Article elements are nested inside their section element, so the section's start
                // listener has already set section.value.
                section.value.articles.add(new Article(attributes));
            }
        });

        try
        {
            // The listeners above must be attached before this call. Any exception discards the
            // partly built issue and returns null.
            helper.send(service);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }

        // The last section has no following start element to trigger the empty check, so that
        // check is repeated here after parsing.
        if (section.value != null && section.value.articles.size() == 0)
        {
            issue.sections.remove(issue.sections.size() - 1);
        }

        // If no sections arrived, or all of them were empty and dropped, the issue is rejected
        // with null.
        if (issue.sections.size() == 0)
        {
            return null;
        }

        // The cursor may be null; when present, it is always closed in the finally block.
        final Cursor cursor = RadioTable.queryRadioByIssue(service.rowId, issue);
        if (cursor != null)
        {
            try
            {
                int currentArticleColumn = cursor.getColumnIndex("current_article");
                int currentSectionColumn = cursor.getColumnIndex("current_section");
                int openedArticlesColumn = cursor.getColumnIndex("opened_articles");

                // If several rows match, the last row's indices win, while opened articles
                // accumulate from every row.
                while (cursor.moveToNext())
                {
                    issue.currentArticle = cursor.getInt(currentArticleColumn);
                    issue.currentSection = cursor.getInt(currentSectionColumn);

                    final String openedArticles = cursor.getString(openedArticlesColumn);
                    // The stored value is a bracketed comma list. For "[12, 7]" the brackets are
                    // cut off, the rest is split on commas and each part is trimmed, giving "12"
                    // and "7". The length check skips "[]".
                    if (!TextUtils.isEmpty(openedArticles) && openedArticles.length() > 2)
                    {
                        final String[] elements = openedArticles.substring(1, openedArticles.length() - 1).split(",");
                        for (String token : elements)
                        {
                            issue.openedArticles.add(token.trim());
                        }
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }

        return issue;
    }

    public static Issue fromLibrary(final MyLibraryItem item)
    {
        final Issue issue = new Issue();
        // Free limits are zeroed, the URL template is left blank, and voteDisabled mirrors the
        // item's starred flag.
        issue.issueKey = item.getIssueId();
        issue.freePlayDuration = 0;
        issue.freeArticles = 0;
        issue.voteDisabled = item.isStarred();
        issue.pageUrlTemplate = "";
        issue.region = item.getLanguage();

        final Map<String, Section> map = new LinkedHashMap<>();

        // Observable.from with no scheduler emits synchronously inside subscribe, so map is
        // complete before it is copied into sections below.
        rx.Observable
                .from(item.articleList.getPages())
                .filter(new Func1<com.evsanor.pressreader.android.core.layout.Page, Boolean>()
                {
                    @Override
                    public Boolean call(com.evsanor.pressreader.android.core.layout.Page p)
                    {
                        // As a side effect, the filter records every page, including pages without
                        // articles, before deciding whether the page reaches subscribe.
                        issue.pagesByNumber.put(p.pageNumber,
                                new Page(String.valueOf(p.pageNumber),
                                        p.pageName,
                                        p.bounds.width,
                                        p.bounds.height));
                        return p.articles != null && !p.articles.isEmpty();
                    }
                })
                .subscribe(new rx.functions.Action1<com.evsanor.pressreader.android.core.layout.Page>()
                {
                    @Override
                    public void call(com.evsanor.pressreader.android.core.layout.Page p)
                    {
                        List<Article> articles = new ArrayList<>();
                        for (com.evsanor.pressreader.android.core.layout.Article article : p.articles)
                        {
                            articles.add(new Article(article));
                        }

                        // Pages that share a section name merge into one section. The
                        // LinkedHashMap keeps sections in the order their names first appear:
                        // pages in sections A, B, A give sections A then B, with A holding the
                        // articles of both of its pages.
                        if (articles.size() > 0)
                        {
                            Section section = map.get(p.sectionName);
                            if (section == null)
                            {
                                map.put(p.sectionName, new Section(p.sectionName, articles));
                            }
                            else
                            {
                                section.articles.addAll(articles);
                            }
                        }
                    }
                });

        issue.sections.addAll(map.values());
        if (issue.sections.size() == 0)
        {
            return null;
        }

        // An empty or unknown service name leaves service null and skips the restore, so the
        // position stays at section 0, article 0.
        Service service = ServiceRegistry.getByName(item.getServiceName());
        issue.service = service;
        if (service != null)
        {
            final Cursor cursor = RadioTable.queryRadioByIssue(service.rowId, issue);
            if (cursor != null)
            {
                try
                {
                    int currentArticleColumn = cursor.getColumnIndex("current_article");
                    int currentSectionColumn = cursor.getColumnIndex("current_section");
                    int openedArticlesColumn = cursor.getColumnIndex("opened_articles");

                    // Same restore as in loadIssue: the last row's indices win, and opened IDs
                    // accumulate from each row's bracketed list.
                    while (cursor.moveToNext())
                    {
                        issue.currentArticle = cursor.getInt(currentArticleColumn);
                        issue.currentSection = cursor.getInt(currentSectionColumn);

                        final String openedArticles = cursor.getString(openedArticlesColumn);
                        if (!TextUtils.isEmpty(openedArticles) && openedArticles.length() > 2)
                        {
                            final String[] elements = openedArticles.substring(1, openedArticles.length() - 1).split(",");
                            for (String token : elements)
                            {
                                issue.openedArticles.add(token.trim());
                            }
                        }
                    }
                }
                finally
                {
                    cursor.close();
                }
            }
        }

        return issue;
    }

    /**
     * One article entry, either read from response attributes or adapted from a layout article.
     */
    public static final class Article
    {
        public final String articleId;
        public final String articleKey;
        public final Bounds bounds;
        public final String title;
        public final String audioUrl;
        public final String pictureUrl;
        public Rect pictureBounds;
        public int userVotes;
        public int likeVotes;
        public int hateVotes;
        public final int pageNumber;
        public final String longId;
        public final String fullId;

        public Article(final Attributes attrs)
        {
            this.articleId = attrs.getValue("article-id");
            this.longId = attrs.getValue("article-id-long");
            this.articleKey = attrs.getValue("article-key");
            this.title = attrs.getValue("title");
            this.bounds = new Bounds(attrs.getValue("article-x"),
                    attrs.getValue("article-y"), attrs.getValue("article-width"), attrs.getValue("article-height"));
            this.audioUrl = attrs.getValue("article-audio-url");
            this.pictureUrl = attrs.getValue("picture-url");
            // pictureBounds stays null unless both picture dimensions are present. The parseInt
            // calls below throw when their vote or page attribute is missing.
            if (attrs.getValue("picture-width") != null && attrs.getValue("picture-height") != null)
            {
                pictureBounds = new Rect(0, 0, Integer.parseInt(attrs.getValue("picture-width")), Integer.parseInt(attrs.getValue("picture-height")));
            }
            this.userVotes = Integer.parseInt(attrs.getValue("user-vote"));
            this.likeVotes = Integer.parseInt(attrs.getValue("like-it-votes"));
            this.hateVotes = Integer.parseInt(attrs.getValue("hate-it-votes"));
            this.pageNumber = Integer.parseInt(attrs.getValue("page-number"));
            // fullId and longId both come from article-id-long.
            this.fullId = attrs.getValue("article-id-long");
        }

        public Article(com.evsanor.pressreader.android.core.layout.Article article)
        {
            this.articleId = article.articleId;
            // articleKey reuses the layout key, so longId and articleKey are equal for library
            // articles.
            this.longId = article.getKey();
            this.articleKey = this.longId;
            this.title = article.title.text;
            // boundingRect combines the article's rects. When it returns null, bounds fall back to
            // all zeros and pictureBounds stays null.
            Rect articleRec = com.evsanor.pressreader.android.core.layout.Article.boundingRect(article.rects);
            if (articleRec != null)
            {
                this.bounds = new Bounds(articleRec.left, articleRec.top, articleRec.width(), articleRec.height());
                this.pictureBounds = new Rect(0, 0, articleRec.width(), articleRec.height());
            }
            else
            {
                this.bounds = new Bounds(0, 0, 0, 0);
            }
            this.audioUrl = "";
            this.pictureUrl = "";
            this.userVotes = article.firstPage;
            this.likeVotes = article.lastPage;
            this.hateVotes = article.columnIndex;
            this.pageNumber = article.section.pageNumber;
            this.fullId = article.regionId;
        }
    }

    public static final class Section
    {
        public final String name;
        /**
         * The first constructor copies the caller's list into this one, so later changes to the
         * caller's list do not reach the section.
         */
        final List<Article> articles = new ArrayList<Article>();

        public Section(final String name, final List<Article> articles)
        {
            this.name = name;
            this.articles.addAll(articles);
        }

        public Section(final Attributes attrs)
        {
            // Starts with no articles; loadIssue adds them as article elements are parsed.
            this.name = attrs.getValue("name");
        }
    }

    public static final class Page
    {
        public final int width;
        public final int height;
        private final String name;
        private final String number;

        public Page(final Attributes attrs)
        {
            // The number keeps its raw attribute text, while width and height are parsed, so a
            // missing dimension throws.
            this.number = attrs.getValue("page-number");
            this.name = attrs.getValue("page-name");
            this.width = Integer.parseInt(attrs.getValue("page-width"));
            this.height = Integer.parseInt(attrs.getValue("page-height"));
        }

        public Page(String number, String name, int width, int height)
        {
            this.number = number;
            this.name = name;
            this.width = width;
            this.height = height;
        }
    }
}
