/*
 * Models one page of an issue and builds page lists from three sources: a JSON page object, SAX
 * callbacks on the issue layout XML (PageParser), and page-list XML whose pages are then saved
 * through PageTable (PageListParser). loadPages rebuilds the same fields from a database cursor.
 * The SAX parser shares child parsers for links, media regions and articles, and hands their
 * accumulated results to each page when its element ends. Navigation and spread methods treat
 * pageNumber as one-based and look pages up in issue.getPages(false), swapping direction when
 * issue.reversed is set. resolveTapPoint and findNearestBounds work in page coordinates, using the
 * page bounds and the view size divided by scale.
 */
package com.evsanor.pressreader.android.core.layout;

import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.StartElementListener;
import android.view.View;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.database.PageTable;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.xml.sax.Attributes;

public final class Page
{
    /**
     * Owning issue; navigation, spread checks and reversed-layout choices all read it, so it must
     * be set before any of them is called.
     */
    public Issue issue;
    public int pageNumber;
    public String pageName;
    public String sectionName;
    public Bounds bounds;
    /**
     * One int per comma-separated entry of the source attribute or column, kept in source order.
     */
    public int[] zoomScales;
    public List<Article> articles;
    public List<Link> links;
    public List<MediaItem> mediaRegions;
    public ArrayList<PageLabel> annotations;

    /**
     * Returns the zoom scales as a comma-separated list.
     */
    public final String zoomScalesString() {
        // Joins the scales with commas and no spaces, the same format the parsers split, so
        // {100,200} gives "100,200" and an empty array gives an empty string.
        final StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (final int scale : zoomScales) {
            if (first) {
                first = false;
            }
            else {
                builder.append(',');
            }
            builder.append(scale);
        }
        return builder.toString();
    }

    public final File wordHighlightFile() {
        // For page 5 the file is named <issue id>_p5.words.xml inside the
        // temp/index_word_highlight cache subdirectory.
        return new File(DataStorageHelper.getCacheSubdir("temp/index_word_highlight"), String.format(Locale.US, "%s_p%s.words.xml", issue.id, pageNumber));
    }

    /**
     * Range of pages that starts and ends at one page; start is fixed while end may be reassigned.
     */
    public static final class PageSpan {
        public final Page start;
        public Page end;

        public PageSpan(final Page page) {
            start = page;
            end = page;
        }
    }

    /**
     * Builds pages either from one JSON page object or, through SAX listeners, from each page
     * element of an issue layout; finished pages collect in pages and media items from all pages
     * collect in regions.
     */
    public static final class PageParser
    {
        List<Page> pages = null;
        List<MediaItem> regions = null;
        Page page;

        public PageParser(final JSONObject pageObject, final Issue issue) {
            page = new Page();
            page.issue = issue;
            page.pageNumber = pageObject.optInt("PageNumber");
            page.sectionName = pageObject.optString("SectionName");
            // The article parser reads this page's articles from the same JSON object, and its
            // section is pointed at this page as in the SAX path.
            final Article.ArticleParser articleParser = new Article.ArticleParser(pageObject, issue, page);
            articleParser.section = page;
            page.articles = articleParser.articles;
            if (pages == null) {
                pages = new ArrayList<Page>();
            }
            pages.add(page);
        }

        /**
         * Only registers listeners; pages are built later as the SAX parse reaches each page
         * element, so pages stays null until the first page element ends.
         */
        public PageParser(final Issue issue, final Element rootIssueElement, final boolean mobileDevice) {
            final Link.LinkParser linkParser = new Link.LinkParser(rootIssueElement.getChild("link"));
            final Holder<MediaItem.MediaItemLoader> mediaRegionReader = new Holder<MediaItem.MediaItemLoader>();
            // Media regions are loaded only when mobileDevice is false; the Holder lets the
            // anonymous listeners read the loader assigned here.
            if (!mobileDevice) {
                try {
                    mediaRegionReader.value = new MediaItem.MediaItemLoader(issue.library.getLayoutDir(), rootIssueElement.getChild("mediaRegions").getChild("mediaRegion"));
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            final Article.ArticleParser articleParser = new Article.ArticleParser(issue, rootIssueElement.getChild("article"));
            rootIssueElement.setStartElementListener(new StartElementListener() {
                @Override
                public void start(final Attributes attributes) {
                    // A fresh Page per element; the number and zoom_scales attributes must be
                    // present and integer-valued, or parseInt or split throws out of the listener.
                    page = new Page();
                    page.issue = issue;
                    page.pageNumber = Integer.parseInt(attributes.getValue("number"));
                    page.pageName = attributes.getValue("name");
                    page.sectionName = attributes.getValue("section");
                    page.bounds = (Bounds.parse(attributes.getValue("rect")));
                    final String[] split = attributes.getValue("zoom_scales").split(",");
                    page.zoomScales = new int[split.length];
                    for (int i = 0; i < split.length; ++i) {
                        page.zoomScales[i] = Integer.parseInt(split[i]);
                    }
                    // Redirects the shared article parser so articles found inside this element
                    // belong to this page.
                    articleParser.section = page;
                }
            });
            rootIssueElement.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Links, media items and articles are moved from the shared child parsers into
                    // the page and the parsers' fields reset, so the next page element starts with
                    // empty collections instead of sharing this page's lists.
                    page.links = linkParser.links;
                    linkParser.links = null;
                    // If the media reader failed to construct on a non-mobile device, value is
                    // null and media regions are skipped for this page.
                    if (!mobileDevice && mediaRegionReader.value != null && mediaRegionReader.value.items != null && mediaRegionReader.value.items.size() > 0) {
                        page.mediaRegions = mediaRegionReader.value.items;
                        if (regions == null) {
                            regions = new LinkedList<MediaItem>();
                        }
                        final Iterator<MediaItem> iterator = mediaRegionReader.value.items.iterator();
                        while (iterator.hasNext()) {
                            final MediaItem mediaItem = iterator.next();
                            // Each media item is tagged with its page number and also added to
                            // regions, which gathers media across every page of the issue.
                            mediaItem.setPageNumber(page.pageNumber);
                            regions.add(mediaItem);
                        }
                        mediaRegionReader.value.items = null;
                    }
                    page.articles = articleParser.articles;
                    articleParser.articles = null;
                    articleParser.articleCount = 0;
                    if (pages == null) {
                        pages = new ArrayList<Page>();
                    }
                    pages.add(page);
                }
            });
        }
    }

    /**
     * Builds pages from the Page children of element in namespace string and writes them to the
     * database once the parent element ends.
     */
    public static final class PageListParser
    {
        public List<Page> pages;

        public PageListParser(final Issue issue, final String string, final Element element) {
            element.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    // Nothing is saved when no Page child was seen.
                    if (pages != null) {
                        PageTable.savePages(pages);
                    }
                }
            });
            element.getChild(string, "Page").setStartElementListener(new StartElementListener() {
                @Override
                public void start(final Attributes attributes) {
                    if (pages == null) {
                        pages = new ArrayList<Page>();
                    }
                    final Page page = new Page();
                    page.issue = issue;
                    page.pageNumber = Integer.parseInt(attributes.getValue("PageNumber"));
                    page.pageName = attributes.getValue("PageName");
                    page.sectionName = attributes.getValue("Section");
                    // Width and height become bounds anchored at 0,0; W=800 and H=1200 give "0 0
                    // 800 1200" for Bounds.parse.
                    page.bounds = Bounds.parse("0 0 " + attributes.getValue("W") + " " + attributes.getValue("H"));
                    final String[] split = attributes.getValue("ZoomScales").split(",");
                    page.zoomScales = new int[split.length];
                    for (int i = 0; i < split.length; ++i) {
                        page.zoomScales[i] = Integer.parseInt(split[i]);
                    }
                    pages.add(page);
                }
            });
        }
    }

    /**
     * Gets the next page.
     */
    public final Page nextPage() {
        // Page numbers are one-based and the list is zero-based, so index pageNumber is the entry
        // after this page's own index pageNumber - 1, and pageNumber - 2 the entry before;
        // reversed issues swap the two, and pageAt gives null past either end.
        return pageAt((issue.reversed) ? (pageNumber - 2) : pageNumber);
    }

    /**
     * Gets the previous page.
     */
    public final Page previousPage() {
        return pageAt((issue.reversed) ? pageNumber : (pageNumber - 2));
    }

    /**
     * Gets a value indicating whether current page is a first page.
     */
    public final boolean isFirstPage() {
        // In a reversed issue the highest page number, equal to the page count, comes first.
        return issue.reversed ? pageNumber == issue.getPages(false).size()
                : pageNumber == 1;
    }

    /**
     * Gets a value indicating whether current page has no facing page on its spread.
     */
    public final boolean isAloneOnSpread() {
        // With an even page count only the final page (page 1 when reversed) has no partner; with
        // an odd count the non-reversed check also accepts the page before the last, so 7 pages
        // gives true for pages 6 and 7.
        if (issue.getPages(false).size() % 2 == 0) {
            return issue.reversed ? pageNumber == 1
                    : pageNumber == issue.getPages(false).size();
        } else {
            return issue.reversed ? pageNumber == 1
                    : pageNumber == issue.getPages(false).size() || pageNumber + 1 == issue.getPages(false).size();
        }
    }

    /**
     * Gets a value indicating whether current page is a last page.
     */
    public final boolean isLastPage() {
        return issue.reversed ? pageNumber == 1
                : pageNumber == issue.getPages(false).size();

    }

    /**
     * Gets a value indicating whether current page is in left hand side of the spread.
     */
    public final boolean isLeftHandPage() {
        return !isRightHandPage();
    }

    /**
     * Gets a value indicating whether current page is in right hand side of the spread.
     */
    public final boolean isRightHandPage() {
        // Non-reversed: odd pages, page 1 included, sit on the right, so 3 is right and 4 is left.
        // Reversed: even pages other than 1 sit on the right, so 4 is right and 3 is left.
        return !issue.reversed
                ? pageNumber == 1 || pageNumber % 2 != 0
                : pageNumber != 1 && pageNumber % 2 == 0;
    }

    private Page pageAt(final int n) {
        // Bounds check returns null instead of throwing when a step goes past either end.
        if (n >= 0 && n < issue.getPages(false).size()) {
            return issue.getPages(false).get(n);
        }
        return null;
    }

    /**
     * Returns null for a null issue or a null cursor, and an empty list when the query yields no
     * rows.
     */
    public static List<Page> loadPages(final Issue issue) {
        if (issue == null) {
            return null;
        }
        final Cursor queryPages = PageTable.queryPages(issue.library);
        if (queryPages == null) {
            return null;
        }
        final List<Page> list = new ArrayList<Page>();
        try {
            int columnIndex = queryPages.getColumnIndex("page_number");
            int columnIndex2 = queryPages.getColumnIndex("page_name");
            final int columnIndex3 = queryPages.getColumnIndex("section_name");
            final int columnIndex4 = queryPages.getColumnIndex("width");
            final int columnIndex5 = queryPages.getColumnIndex("height");
            final int columnIndex6 = queryPages.getColumnIndex("zoom_scales");
            // Each row becomes a Page; width and height form bounds at 0,0, and zoom_scales must
            // be a non-null comma-separated int string.
            while (queryPages.moveToNext()) {
                final Page page = new Page();
                page.issue = (issue);
                page.pageNumber = (queryPages.getInt(columnIndex));
                page.pageName = (queryPages.getString(columnIndex2));
                page.sectionName = (queryPages.getString(columnIndex3));
                page.bounds = (Bounds.parse("0 0 " + queryPages.getInt(columnIndex4) + " " + queryPages.getInt(columnIndex5)));
                final String[] split = queryPages.getString(columnIndex6).split(",");
                page.zoomScales = new int[split.length];
                for (int i = 0; i < split.length; ++i) {
                    page.zoomScales[i] = Integer.parseInt(split[i]);
                }
                list.add(page);
            }
            return list;
        }
        finally {
            // The cursor is closed on the normal return and also when reading a row throws.
            queryPages.close();
        }
    }

    /**
     * Reads only the first row's width and height, giving one page size for the item, or null when
     * there is no cursor or no row.
     */
    public static Bounds loadPageBounds(final MyLibraryItem myLibraryItem) {
        final Cursor queryPages = PageTable.queryPages(myLibraryItem);
        if (queryPages == null) {
            return null;
        }
        try {
            final int columnIndex = queryPages.getColumnIndex("width");
            final int columnIndex2 = queryPages.getColumnIndex("height");
            if (queryPages.moveToNext()) {
                return Bounds.parse("0 0 " + queryPages.getInt(columnIndex) + " " + queryPages.getInt(columnIndex2));
            }
            return null;
        }
        finally {
            queryPages.close();
        }
    }

    /**
     * Returns a point near the top corner of the article's title area, using the
     * article under the given point when none is passed; otherwise the point itself.
     */
    public final PointF resolveTapPoint(Article article, PointF point) {
        // Hit test: the first article with a rect containing the point, truncated to ints and with
        // inclusive edges, becomes the article; if none match, article stays null.
        if (article == null) {
            final float x = point.x;
            final float y = point.y;
            if (articles != null) {
                search:
                for (final Article candidate : articles) {
                    if (candidate.rects != null && !candidate.rects.isEmpty()) {
                        final Iterator<Bounds> rectIterator = candidate.rects.iterator();
                        do {
                            // done marks the end of one candidate's rects and ends the inner loop
                            // so the next article is tried; a hit leaves both loops through the
                            // label.
                            int done = 0;
                            if (rectIterator.hasNext()) {
                                final Bounds bounds = rectIterator.next();
                                final int pointX = (int)x;
                                int inside;
                                if (pointX >= bounds.left && pointX <= bounds.left + bounds.width) {
                                    final int pointY = (int)y;
                                    if (pointY >= bounds.top && pointY <= bounds.top + bounds.height) {
                                        inside = 1;
                                    }
                                    else {
                                        inside = 0;
                                    }
                                }
                                else {
                                    inside = 0;
                                }
                                if (inside != 0) {
                                    article = candidate;
                                    break search;
                                }
                            }
                            else {
                                article = null;
                                done = 1;
                            }
                            if (done != 0) {
                                break;
                            }
                        } while (true);
                    }
                }
            }
        }
        // Without a titled article the caller's own point object is returned unchanged.
        if (article == null || article.title == null || article.title.rects == null || article.title.rects.isEmpty()) {
            return point;
        }
        // The rect starts as the first title rect and is then widened over all title and body
        // rects.
        Rect rect = article.title.rects.get(0).toRect();
        final List<Bounds> list = new ArrayList<Bounds>(article.title.rects);
        if (article.rects != null) {
            list.addAll(article.rects);
        }
        final Rect boundingRect = Article.boundingRect(article.rects);
        final Rect boundingRect2 = Article.boundingRect(article.title.rects);
        // When the title's box reaches down to or past the body's top, the body's bounding box is
        // used alone and the list is cleared, so no further widening happens.
        if (boundingRect != null && boundingRect2 != null && boundingRect2.bottom >= boundingRect.top) {
            list.clear();
            rect = boundingRect;
        }
        // Only the top and the leading edge grow: left for normal issues, right for reversed ones.
        for (final Bounds bounds2 : list) {
            final Rect rect2 = bounds2.toRect();
            rect.top = Math.min(rect.top, rect2.top);
            if (issue.reversed) {
                rect.right = Math.max(rect.right, rect2.right);
            }
            else {
                rect.left = Math.min(rect.left, rect2.left);
            }
        }
        // A new PointF is returned so the caller's point is not modified.
        point = new PointF(point.x, point.y);
        if (issue.reversed) {
            // Reversed: 10 right of the text when at least 70 units remain before the page width,
            // else the page's right edge. Normal: 10 left of the text when it starts at 35 or
            // more, else 0. Rect left 100 and top 20 give (90, 0).
            if (bounds.width - rect.right >= 70) {
                point.x = rect.right + 10;
            }
            else {
                point.x = bounds.width;
            }
        }
        else if (rect.left >= 35) {
            point.x = rect.left - 10;
        }
        else {
            point.x = 0.0f;
        }
        if (rect.top >= 30) {
            point.y = rect.top - 10;
        }
        else {
            point.y = 0.0f;
        }
        return point;
    }

    /**
     * Finds the visible bounds closest to the left edge of the view, or to the
     * right edge for reversed issues.
     *
     * @param pageTopView The view showing the page.
     * @param bounds      The bounds to choose from.
     * @param scale       The current scale.
     * @param scrollX     The current horizontal scroll position.
     * @param scrollY     The current vertical scroll position.
     * @return The selected bounds, or null if none is visible.
     */
    public final Bounds findNearestBounds(final View pageTopView, final List<Bounds> bounds, final float scale, final float scrollX, final float scrollY) {
        Bounds bounds2 = null;
        for (final Bounds bounds3 : bounds) {
            // A bounds is visible when it overlaps the window from the scroll position to the
            // scroll position plus the view size divided by scale, which is the view's extent in
            // page units.
            if (!(bounds3.top + bounds3.height < scrollY) && !(bounds3.top > scrollY + pageTopView.getHeight() / scale) && !(bounds3.left + bounds3.width < scrollX) && !(bounds3.left >= scrollX + pageTopView.getWidth() / scale)) {
                if (bounds2 != null) {
                    float left;
                    float left2;
                    // Distance runs from the view's left edge to the bounds' left side, or for
                    // reversed issues from the view's right edge to the right side; with scrollX
                    // 100, lefts 120 and 90 give distances 20 and 10, so 90 wins.
                    if (issue.reversed) {
                        final float n = pageTopView.getWidth() / scale;
                        left = Math.abs(bounds3.left + bounds3.width - scrollX - n);
                        left2 = Math.abs(bounds2.left + bounds2.width - scrollX - n);
                    }
                    else {
                        left = Math.abs(bounds3.left - scrollX);
                        left2 = Math.abs(bounds2.left - scrollX);
                    }
                    // Ties keep the earlier bounds, since only a strictly smaller distance
                    // replaces it.
                    if (!(left < left2)) {
                        continue;
                    }
                }
                bounds2 = bounds3;
            }
        }
        return bounds2;
    }

}
