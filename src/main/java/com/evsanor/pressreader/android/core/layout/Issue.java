/*
 * Builds an issue's page and article model from one of three sources: a JSON object with a nested
 * "Issue" object, a Gson object with lower- or upper-case keys, or the layout.xml entry of the
 * library item's layout archive, parsed with SAX listeners. In the XML path the root start
 * listener fills the header fields, Page.PageParser collects the pages, and the root end listener
 * attaches media items read from a cached media_content file or writes that file from the parser's
 * regions. After parsing, load drops articles with little text, falls back to library-created
 * pages, fills section names and attaches page labels. The remaining methods derive ordered views
 * such as sections, section groups and de-duplicated articles from the pages list.
 */
package com.evsanor.pressreader.android.core.layout;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Xml;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

/**
 * Layout data of an issue: its pages, articles and sections.
 */
public final class Issue {
    /**
     * When true, getPages(true) returns a reversed copy and getSections and getUniqueArticles
     * insert at the front; load sets it from library.isPreview().
     */
    public boolean reversed;
    public String id;
    public String title;
    public MyLibraryItem library;
    public String language;
    public Date date;
    public int version;

    /**
     * Stays null until a loader assigns it; getPage treats it as 1-based.
     */
    List<Page> pages;
    /**
     * One formatter per thread because SimpleDateFormat keeps mutable state; fromJsonElement uses
     * it on characters 4 to 12 of the id.
     */
    private static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        }
    };

    /**
     * Keyed by the string form of a region UUID, as getArticle looks it up; hasArticles reports
     * whether it has any entry.
     */
    final HashMap<String, Article> articlesById = new HashMap<>();

    private Issue() {
    }

    /**
     * The library item must be non-null; its header fields become the defaults that load's XML
     * listener may overwrite.
     */
    private Issue(MyLibraryItem library) {
        this.library = library;
        this.id = this.library.getIssueId();
        this.title = this.library.getTitle();
        this.language = this.library.getLanguage();
        this.date = this.library.getDate();
        this.version = 0;
    }

    /**
     * Returns null when the nested "Issue" object is absent; the date is read as epoch
     * milliseconds from top-level "Date", giving the epoch when missing, and pages fall back to an
     * empty list so they are never null here.
     */
    public static Issue fromJsonObject(JSONObject jsonObject) {
        Issue issue = new Issue();

        JSONObject aln = jsonObject.optJSONObject("Issue");
        if (aln == null) {
            return null;
        }

        issue.id = aln.optString("Id");
        issue.title = aln.optString("Title");
        issue.language = jsonObject.optString("Language");

        issue.library = PressReaderApplication.instance.getMyLibrary().getItem(issue.id);
        if (issue.library == null)
            issue.library = new MyLibraryItem(jsonObject);

        issue.date = new Date(jsonObject.optLong("Date", 0));

        Page.PageParser parser = new Page.PageParser(jsonObject, issue);
        if (parser.pages != null) {
            issue.pages = parser.pages;
        } else {
            issue.pages = new ArrayList<Page>();
        }
        return issue;
    }

    public static Issue fromJsonElement(JsonObject jsonObject) {
        Issue issue = new Issue();

        if (jsonObject.isJsonNull()) {
            return null;
        }

        // A key missing in both spellings makes get return null, so getAsString throws.
        issue.id = jsonObject.get(jsonObject.has("id") ? "id" : "Id").getAsString();
        issue.title = jsonObject.get(jsonObject.has("title") ? "title" : "Title").getAsString();
        if (jsonObject.has("language")) {
            issue.language = jsonObject.get("language").getAsString();
        } else if (jsonObject.has("Language")) {
            issue.language = jsonObject.get("Language").getAsString();
        }

        // An issue not yet in the library gets a new item marked locked.
        issue.library = PressReaderApplication.instance.getMyLibrary().getItem(issue.id);
        if (issue.library == null) {
            issue.library = new MyLibraryItem(jsonObject);
            issue.library.locked = true;
        }

        // Characters 4 to 12 of the id are read as yyyyMMdd; an id shorter than 12 characters or
        // non-date text falls back to the current time. No pages are set by this method, so pages
        // stays null.
        try {
            issue.date = DATE_FORMAT.get().parse(issue.id.substring(4, 12));
        } catch (Exception e) {
            issue.date = new Date();
        }

        return issue;
    }

    public final List<Page> getPages() {
        return getPages(false);
    }

    /**
     * The stored list itself is returned unless apply and reversed are both true and the list is
     * non-empty; only then a new reversed copy is built, e.g. pages 1,2,3 become 3,2,1.
     */
    public final List<Page> getPages(boolean apply) {
        if (pages == null || pages.isEmpty() || !apply || !reversed)
            return pages;

        List<Page> pages2 = new ArrayList<Page>();
        for (int i = this.pages.size() - 1; i >= 0; i--) {
            pages2.add(this.pages.get(i));
        }
        return pages2;
    }

    public final Page getPage(int n) {
        // n is 1-based: 1 gives the first page, while 0 or anything above the page count gives
        // null.
        return n <= this.pages.size() && n > 0 ? this.pages.get(n - 1) : null;
    }

    public final Article getArticle(UUID regionGuid) {
        return regionGuid == null ? null : articlesById.get(regionGuid.toString());
    }

    /**
     * Returns the first match in stored page order, comparing the guid with the article's key,
     * region id or article id.
     */
    public final Article findArticle(String guid) {
        if (TextUtils.isEmpty(guid))
            return null;

        for (Page page : getPages()) {
            if (page.articles != null) {
                for (Article a : page.articles) {
                    if (a.getKey().equals(guid) || a.regionId.equals(guid) || guid.equals(a.articleId)) {
                        return a;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Collects every match rather than the first, and returns an empty list for an empty or null
     * guid.
     */
    public final List<Article> findArticles(String guid) {
        List<Article> articles = new LinkedList<Article>();
        if (!TextUtils.isEmpty(guid)) {
            for (Page page : getPages()) {
                if (page.articles != null) {
                    for (Article a : page.articles) {
                        if (guid.equals(a.getKey()) || guid.equals(a.regionId) || guid.equals(a.articleId)) {
                            articles.add(a);
                        }
                    }
                }
            }
        }
        return articles;
    }

    /**
     * Layout parsing runs only when the library item has the layout flag and a valid layout;
     * otherwise pages come from library.createPages, and null is returned when that also yields
     * none.
     */
    public static Issue load(MyLibraryItem library) {
        final Issue issue = new Issue(library);
        issue.reversed = library.isPreview();

        if (library.hasLayoutFlag() && library.hasValidLayout()) {

            final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            final RootElement root = new RootElement("issue");

            // Whether media_content exists decides both whether the page parser collects media
            // regions and whether the end listener reads the file or writes it.
            final File mediaContent = new File(issue.library.getLocalDir(true), "media_content");
            final boolean contentExists = mediaContent.exists();

            final Page.PageParser pageParser = new Page.PageParser(issue, root.getChild("page"), contentExists);
            root.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attributes) {
                    // The library item's id wins; only when it has none is the ID attribute used
                    // and stored back into the item, and the title is likewise copied back only
                    // when the item lacks one.
                    issue.id = issue.library.getIssueId() != null ? issue.library.getIssueId() : attributes.getValue("ID");
                    if (issue.library.getIssueId() == null) {
                        issue.library.setIssueId(issue.id);
                    }
                    issue.title = attributes.getValue("title");
                    if (issue.library.getTitle() == null) {
                        issue.library.setTitle(issue.title);
                    }
                    issue.language = attributes.getValue("language");

                    try {
                        // An unparsable date keeps the date taken from the library item in the
                        // constructor.
                        issue.date = dateFormat.parse(attributes.getValue("date"));
                    } catch (ParseException e) {
                        // nop
                    }
                    // A missing or non-numeric version throws out of Xml.parse into the catch
                    // below, leaving pages unset so the createPages fallback applies.
                    issue.version = Integer.parseInt(attributes.getValue("version"));
                }
            });

            root.setEndElementListener(new EndElementListener() {
                @Override
                public void end() {
                    issue.pages = pageParser.pages;
                    // The parser's reference is cleared so the pages list belongs only to the
                    // issue.
                    pageParser.pages = null;

                    if (contentExists) {
                        try {
                            JsonParser parser = new JsonParser();
                            // The file holds a JSON array whose elements are strings, each holding
                            // one media item's JSON, hence the second parse; page numbers are
                            // 1-based, and an out-of-range number throws, stopping all remaining
                            // items.
                            for (JsonElement json : parser.parse(FileUtils.readAllLines(new FileInputStream(mediaContent)).toString()).getAsJsonArray()) {
                                MediaItem mediaItem = new MediaItem(parser.parse(json.getAsString()).getAsJsonObject());
                                Page page = issue.pages.get(mediaItem.getPageNumber() - 1);

                                if (page.mediaRegions == null) {
                                    page.mediaRegions = new ArrayList<MediaItem>();
                                }
                                if (mediaItem.isPlayable()) {
                                    page.mediaRegions.add(new VideoRegion(mediaItem));
                                } else {
                                    page.mediaRegions.add(mediaItem);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (pageParser.regions != null && pageParser.regions.size() > 0) {
                        JSONArray array = new JSONArray();
                        for (MediaItem item : pageParser.regions) {
                            array.put(item.toJson());
                        }
                        FileUtils.writeStringToFile(array.toString(), mediaContent);
                    }
                }
            });

            // A missing layout.xml entry leaves pages null; the stream and archive are closed in
            // finally whether parsing succeeds or fails.
            ZipFile zipFile = null;
            InputStream is = null;
            try {
                zipFile = new ZipFile(issue.library.getLayoutDir());
                ZipEntry ze = zipFile.getEntry("layout.xml");
                if (ze != null) {
                    is = zipFile.getInputStream(ze);

                    Xml.parse(is, Xml.Encoding.UTF_8, root.getContentHandler());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (is != null) {
                    try { is.close(); } catch (IOException ignored) {}
                }
                if (zipFile != null) {
                    try { zipFile.close(); } catch (IOException ignored) {}
                }
            }

            // This runs even after a failed parse; it returns at once when pages is null.
            issue.removeEmptyArticles();
        }

        if (issue.pages == null) {
            issue.pages = library.createPages(issue);
        }
        if (issue.pages == null) {
            return null;
        }

        issue.fillSectionNames();
        // Each label is attached to the page with its 1-based number; a number outside the page
        // range throws here uncaught.
        List<PageLabel> pageLabels = PageLabel.loadLabels(issue);
        if (pageLabels != null && !pageLabels.isEmpty()) {
            for (PageLabel pageLabel : pageLabels) {
                final int pageNumber = pageLabel.pageNumber;
                Page page = issue.pages.get(pageNumber - 1);
                if (page.annotations == null) {
                    page.annotations = new ArrayList<>();
                }
                page.annotations.add(pageLabel);
            }
        }

        return issue.pages != null ? issue : null;
    }

    /**
     * Applies only when getSections yields a single entry and there is more than one page, e.g.
     * five pages all in section "News" each get their own pageName as sectionName.
     */
    private void fillSectionNames() {
        if (getSections().size() == 1 && getPages(false).size() > 1) {
            for (Page page : pages) {
                page.sectionName = page.pageName;
            }
        }
    }

    public static Page.PageListParser createParser(MyLibraryItem library, String id, Element pageGuideElement) {
        return new Page.PageListParser(new Issue(library), id, pageGuideElement);
    }

    /**
     * Keeps the first page of each run of equal section names, plus every page with an empty name;
     * an empty-named page does not reset the run, so names A, A, B, empty, B give pages 1, 3 and
     * 4. When reversed, each page is inserted at the front, so the result comes out in reverse
     * order.
     */
    public final List<Page> getSections() {
        final List<Page> result = new LinkedList<Page>();

        String lastSectionName = "";

        for (Page page : getPages(false)) {
            String sectionName = page.sectionName;
            if (sectionName == null || sectionName.length() == 0) {
                if (reversed) {
                    result.add(0, page);
                } else {
                    result.add(page);
                }
            } else {
                if (!lastSectionName.equals(page.sectionName)) {
                    lastSectionName = page.sectionName;

                    if (reversed) {
                        result.add(0, page);
                    } else {
                        result.add(page);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Merges consecutive pages of the same section into one span by moving its end; an empty-named
     * page gets its own span without breaking the run, so A, empty, A gives a span A covering
     * pages 1 to 3 followed by a span for page 2.
     */
    public final List<Page.PageSpan> getSectionGroups() {
        final List<Page.PageSpan> result = new LinkedList<Page.PageSpan>();

        Page.PageSpan lastSection = null;

        for (Page page : getPages(false)) {
            if (TextUtils.isEmpty(page.sectionName)) {
                result.add(new Page.PageSpan(page));
                continue;
            }

            if (lastSection != null && lastSection.start.sectionName.equals(page.sectionName)) {
                lastSection.end = page;
            } else {
                lastSection = new Page.PageSpan(page);
                result.add(lastSection);
            }
        }
        return result;
    }

    public final boolean hasArticles() {
        return !articlesById.isEmpty();
    }

    /**
     * Filled on the first getUniqueArticles call and reused afterwards.
     */
    private List<Article> articles;

    /**
     * Titles are de-duplicated only within a run of the same section, since the title set is
     * cleared whenever the section changes, e.g. "T" twice in section X keeps one, and "T" again
     * in section Y is kept.
     */
    public final List<Article> getUniqueArticles() {
        if (articles == null) {
            articles = new ArrayList<Article>(articlesById.size());

            String lastSection = null;
            HashSet<String> titles = new HashSet<String>();

            if (getPages() != null) {
                for (Page page : getPages()) {
                    if (page.articles != null) {
                        for (Article a : page.articles) {
                            if (!TextUtils.equals(lastSection, a.section.sectionName)) {
                                titles.clear();
                                lastSection = a.section.sectionName;
                            }

                            String title = a.getDisplayTitle();
                            if (!titles.contains(title)) {
                                titles.add(title);
                                if (reversed) {
                                    articles.add(0, a);
                                } else {
                                    articles.add(a);
                                }
                            }
                        }
                    }
                }
            }
        }
        return articles;
    }

    /**
     * Keeps an article only once its non-empty block lines total more than 10 characters, e.g.
     * lines of 4 and 7 characters reach 11 and keep it, while 4 and 6 reach only 10 and drop it.
     * An IOException drops just that article, and a page's list is replaced only when something
     * was dropped. Any other error stops processing of the remaining pages.
     */
    private void removeEmptyArticles() {
        if (getPages(false) == null)
            return;

        ZipFile bookFile = null;

        try {
            bookFile = new ZipFile(library.getLayoutDir());

            for (Page page : getPages()) {
               List<Article> list = page.articles;
               List<Article> newList = new ArrayList<Article>();

                if (list != null && !list.isEmpty()) {
                    for (Article article : list) {
                        try {
                            int len = 0;
                            for (String line : article.readBlocks(bookFile, true, false)) {
                                if (!TextUtils.isEmpty(line)) {
                                    len += line.length();
                                }

                                PressReaderApplication.instance.reportProgress();

                                if (len > 10) {
                                    newList.add(article);
                                    break;
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (newList.size() != list.size()) {
                        page.articles.clear();
                        page.articles = newList;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (bookFile != null) {
                try {
                    bookFile.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    public final String getYear() {
        // The first four characters of the id are the publication's catalog id; ids shorter than
        // four characters throw.
        return id.substring(0, 4);
    }

    /**
     * True when at least one page has a non-empty article list; with zero pages it gives false.
     */
    public final boolean hasPagesWithArticles() {
        boolean allPagesHasNoArticles = true;
        for (Page page : pages) {
               allPagesHasNoArticles &= page.articles == null || page.articles.isEmpty();
        }

        return !allPagesHasNoArticles;
    }
}
