/*
 * Runs searches off the UI thread and keeps the latest outcome in lastResult. search cancels the
 * pending task, creates a shared static executor on first use and submits a SearchRunnable. That
 * task reads suggestions and history from the search database under a class-wide lock, filters and
 * ranks catalog publications by title, then posts the callback to the activity's UI thread. The
 * static helpers read article rows until the database returns null, either resolving them into
 * loaded articles or counting hits. They close the database cursor in a finally block.
 * LibraryComparator ranks publications using the library issue it matched to each one.
 */
package com.evsanor.pressreader.android.search;

import android.app.Activity;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.catalog.NewspaperFilter;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public final class SearchController {

    /**
     * Receives each query given to notifyQuery, after the database has been asked for that query's
     * issue time.
     */
    public interface QueryHandler {
        boolean accept(SearchDatabase.SearchQuery query);
    }

    /**
     * totalCount counts every matching row; issueCount counts those from the current library
     * issue; yearCount is the part of issueCount whose issue id starts with the current issue's
     * year.
     */
    public static final class SearchCounts {
        public int issueCount, yearCount, totalCount;
    }

    /**
     * Snapshot of one finished search; resultCount is the number of catalog publications before
     * supplement filtering, so it can exceed results.size().
     */
    public static final class SearchResult {
        public String query;
        int resultCount;
        List<SearchItem> results = new ArrayList<SearchItem>();
        List<SearchItem> history = new ArrayList<SearchItem>();
        List<SearchItem> suggestions = new ArrayList<SearchItem>();

        /**
         * Keeps the empty lists, so lastResult can be read before any search has finished.
         */
        public SearchResult() {
        }

        public SearchResult(String query, int resultCount, List<SearchItem> results, List<SearchItem> history, List<SearchItem> suggestions) {
            this.query = query;
            this.resultCount = resultCount;
            this.results = results;
            this.history = history;
            this.suggestions = suggestions;
        }
    }
    /**
     * Called on the UI thread, only for searches that finish without being cancelled.
     */
    public interface SearchCallback {
        void onSearchFinished();
    }
    final Activity activity;
    /**
     * Replaced whole by each finished SearchRunnable, never mutated in place.
     */
    SearchResult lastResult = new SearchResult();
    /**
     * Static, so suggestion and history reads from every controller run one at a time against the
     * shared database.
     */
    private static final Object LOCK = new Object();
    /**
     * Shared by all controllers and created lazily by search.
     */
    private static volatile TaskExecutor executor;

    /**
     * Most recently submitted task, kept so that cancel and the next search can cancel it.
     */
    private SearchRunnable searchTask;

    public SearchController(Activity activity) {
        this.activity = activity;
    }

    public final void notifyQuery(SearchDatabase.SearchQuery searchQueryParams) {

        PressReaderApplication.instance.getSearchDatabase().getIssueTime(searchQueryParams.getQuery());


        if (listener != null) {
            listener.accept(searchQueryParams);
        }
    }

    public QueryHandler listener;

    /**
     * Pulls rows until queryArticles returns null. Each row's issue_id is looked up in the library
     * and its article_id parsed as a UUID to find the article in that issue. Rows whose issue is
     * not in the library, or whose article is not found, are skipped.
     */
    public static List<Article> collectArticles(SearchDatabase.SearchQuery searchQueryParams) {
        List<Article> articles = new ArrayList<Article>();

        try {
            HashMap<String, String> articleData;
            while ((articleData = PressReaderApplication.instance.getSearchDatabase().queryArticles(searchQueryParams)) != null) {
                final String articleId = articleData.get("article_id");
                final String issueId = articleData.get("issue_id");
                MyLibraryItem libraryItem = PressReaderApplication.instance.getMyLibrary().getItem(issueId);

                if (libraryItem != null) {
                    // Caches the loaded layout on the library item, so later rows for the same
                    // issue reuse it instead of loading it again.
                    if (libraryItem.articleList == null) {
                        libraryItem.articleList = Issue.load(libraryItem);
                    }
                    if (libraryItem.articleList != null) {
                        Article article = libraryItem.articleList.getArticle(UUID.fromString(articleId));
                        if (article != null) {
                            articles.add(article);
                        }
                    }
                }
            }
        } finally {
            // In finally so the cursor is released even when Issue.load or UUID.fromString throws.
            PressReaderApplication.instance.getSearchDatabase().close2();
        }

        return articles;
    }

    /**
     * Counts in one pass over the same row stream as collectArticles.
     */
    public static SearchCounts countIssues(SearchDatabase.SearchQuery searchQueryParams) {
        SearchCounts result = new SearchCounts();
        MyLibraryItem currentIssue = PressReaderApplication.instance.getMyLibrary().currentItem;

        try {
            HashMap<String, String> articleData;
            while ((articleData = PressReaderApplication.instance.getSearchDatabase().queryArticles(searchQueryParams)) != null) {
                ++result.totalCount;

                // With no current issue, only totalCount grows.
                if (currentIssue != null) {
                    final String issueId = articleData.get("issue_id");

                    if (currentIssue.getIssueId().equals(issueId)) {
                        ++result.issueCount;

                        // Compares the first four characters of the issue id with the current
                        // issue's year; for example, with getYear "2015" a matching id starting
                        // "2015" adds to yearCount.
                        if (currentIssue.getYear().equals(issueId.substring(0, 4))) {
                            ++result.yearCount;
                        }
                    }
                }
            }
        } finally {
            PressReaderApplication.instance.getSearchDatabase().close2();
        }

        return result;
    }

    /**
     * Delegates to flush; the base database does nothing here.
     */
    public static void resetIndex() {
        PressReaderApplication.instance.getSearchDatabase().flush();
    }

    /**
     * searchTask is only set after the executor exists, so the executor is non-null whenever this
     * cancel runs.
     */
    public synchronized void cancel() {
        if (searchTask != null) {
            executor.cancel(searchTask);
        }
    }

    /**
     * Synchronized on the controller, so swapping searchTask and submitting it happen together. A
     * newer search always cancels the older one first.
     */
    public synchronized void search(SearchCallback listener, String query) {
        if (searchTask != null) {
            executor.cancel(searchTask);
        }
        if (executor == null) {
            executor = new TaskExecutor("SearchController", 1, 1);
        }

        searchTask = new SearchRunnable(listener, query);
        executor.submit(searchTask);
    }

    /**
     * Builds a complete SearchResult into local lists and publishes it only at the end, so a
     * cancelled task leaves lastResult untouched.
     */
    private final class SearchRunnable extends TaskExecutor.Task {

        private final String query;
        final SearchCallback listener;

        public SearchRunnable(SearchCallback listener, String query) {
            super("SearchController SearchRunnable");
            this.query = query;
            this.listener = listener;
        }

        @Override
        public final void run() {
            final List<Publication> publications;
            final List<SearchItem> suggestions = new ArrayList<SearchItem>();
            final List<SearchItem> history = new ArrayList<SearchItem>();
            final List<SearchItem> results = new ArrayList<SearchItem>();

            // Suggestion and history reads hold the static LOCK; the catalog query below runs
            // outside it.
            synchronized (LOCK) {

                // Suggestions need at least three characters; shorter queries still get history.
                if (query.length() > 2) {
                    try {
                        // Reads rows until the database returns null or an empty map, and checks
                        // for cancellation before each row.
                        while (true) {
                            if (cancelled.get()) {
                                return;
                            }

                            HashMap<String, String> row = PressReaderApplication.instance.getSearchDatabase().querySuggestions(new SearchDatabase.SearchQuery(query));
                            if (row == null || row.isEmpty()) {
                                break;
                            }

                            String text;

                            // suggestions are kept ordered by descending result count
                            if ((text = row.get("psuggestion")) != null && text.length() != 0) {
                                SearchItem item = new SearchItem(text);

                                // Duplicates are dropped by SearchItem.equals. Only new items are
                                // counted, and items with a zero count are discarded. Each item
                                // goes before the first entry with a smaller count, so ties keep
                                // their arrival order: counts [9,5,2] plus a new 5 give [9,5,5,2],
                                // and [9,5,5] plus a 5 appends.
                                if (!suggestions.contains(item)) {
                                    item.count = PressReaderApplication.instance.getSearchDatabase().countResults(new SearchDatabase.SearchQuery(text));
                                    if (item.count > 0) {
                                        int size = suggestions.size();
                                        boolean added = false;
                                        for (int i = 0; i < size; ++i) {
                                            if (suggestions.get(i).count < item.count) {
                                                suggestions.add(i, item);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            suggestions.add(item);
                                        }
                                    }
                                }
                            }

                            // The same insertion is repeated for the row's suggestion column,
                            // after its psuggestion column.
                            if ((text = row.get("suggestion")) != null && text.length() != 0) {
                                SearchItem item = new SearchItem(text);

                                if (!suggestions.contains(item)) {
                                    item.count = PressReaderApplication.instance.getSearchDatabase().countResults(new SearchDatabase.SearchQuery(text));
                                    if (item.count > 0) {
                                        int size = suggestions.size();
                                        boolean added = false;
                                        for (int i = 0; i < size; ++i) {
                                            if (suggestions.get(i).count < item.count) {
                                                suggestions.add(i, item);
                                                added = true;
                                                break;
                                            }
                                        }
                                        if (!added) {
                                            suggestions.add(item);
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // Runs whether the loop ended, was cancelled or threw.
                        PressReaderApplication.instance.getSearchDatabase().reset();
                    }
                }

                // History is read for any query length, including queries too short for
                // suggestions.
                try {
                    while (true) {
                        if (cancelled.get()) {
                            // A cancelled task returns inside the try, so the finally block still
                            // releases the suggestion cursor.
                            return;
                        }

                        HashMap<String, String> row = PressReaderApplication.instance.getSearchDatabase().queryHistory(new SearchDatabase.SearchQuery(query));
                        if (row == null || row.isEmpty()) {
                            break;
                        }

                        // A missing history_text becomes an empty item text through the SearchItem
                        // constructor.
                        history.add(new SearchItem(row.get("history_text")));
                    }
                } finally {
                    // Runs after the history rows whether the loop ended, was cancelled or threw.
                    PressReaderApplication.instance.getSearchDatabase().destroy();
                }
            }

            final List<Service> currentServices = PressReaderApplication.instance.getSessionManager().getServices(true, false);

            // Short queries or no active services skip the catalog entirely; publications stays
            // null, giving resultCount 0.
            if (query.length() < 3 || currentServices.isEmpty()) {
                publications = null;

            } else {
                final NewspaperFilter filter = new NewspaperFilter(NewspaperFilter.FilterType.All);
                // The catalog title filter receives the query in lower case.
                filter.title = query.toLowerCase();
                filter.services = currentServices;

                publications = PressReaderApplication.instance.getCatalogRepository().queryFiltered(filter);

                final List<Publication> filteredServices = new LinkedList<Publication>();

                for (Publication publication : publications) {
                    if (cancelled.get()) {
                        return;
                    }

                    boolean matched = true;

                    // Supplements (publications with a parent) are kept only if some query word is
                    // a case-insensitive prefix of the supplement name. Hyphens count as spaces,
                    // so "sunday-times" tries "sunday" and "times" and keeps a supplement named
                    // "Times Magazine". Publications without a parent are always kept.
                    if (publication.hasParent()) {
                        matched = false;

                        for (String test : query.replace("-", " ").split(" ")) {
                            if ((test = test.trim()).length() != 0 && publication.supplementName.toLowerCase().startsWith(test.toLowerCase())) {
                                matched = true;
                                break;
                            }
                        }
                    }

                    if (matched) {
                        filteredServices.add(publication);
                    }
                }

                // The comparator matches a library issue to every publication before sorting, so
                // compare itself does only map lookups.
                final LibraryComparator comparator = new LibraryComparator(filteredServices);

                Collections.sort(filteredServices, comparator);

                for (Publication publication : filteredServices) {
                    // Publications with no matched issue get a null date.
                    MyLibraryItem item = comparator.issueFor(publication);

                    results.add(new SearchItem(
                            publication.catalogId,
                            publication.title,
                            item == null ? null : item.getDate()
                    ));

                }
            }

            // Last cancellation check: a cancelled search neither replaces lastResult nor calls
            // the callback.
            if (cancelled.get()) {
                return;
            }

            // Assigned on the worker thread before the callback is posted.
            lastResult = new SearchResult(
                    query,
                    publications == null ? 0 : publications.size(),
                    results,
                    history,
                    suggestions
            );

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listener.onSearchFinished();
                }
            });
        }
    }

    /**
     * Sorts publications with a matched library issue first, newest added date first, then
     * favorites, higher rate and title as tie-breakers.
     */
    private static final class LibraryComparator implements Comparator<Publication> {

        private final List<MyLibraryItem> libraryIssues;
        private final Hashtable<Publication, MyLibraryItem> issueByNewspaper;

        /**
         * Publications with no matching library item get no map entry, so issueFor returns null
         * for them.
         */
        public LibraryComparator(List<Publication> filteredServices) {
            this.libraryIssues = PressReaderApplication.instance.getMyLibrary().getItems();
            this.issueByNewspaper = new Hashtable<Publication, MyLibraryItem>();

            for (Publication s : filteredServices) {
                final MyLibraryItem item = findLatestIssue(s);

                if (item != null) {
                    issueByNewspaper.put(s, item);
                }
            }
        }

        public final MyLibraryItem issueFor(Publication service) {
            return issueByNewspaper.get(service);
        }

        /**
         * Matches library items whose getYear equals the publication's catalogId. It takes the
         * first match, then switches to a later match whose added date is after the current one's,
         * or whenever the current one has no date. For example, A (no date), B (March), C
         * (January) gives B.
         */
        private MyLibraryItem findLatestIssue(Publication service) {
            MyLibraryItem latest = null;

            for (MyLibraryItem i : libraryIssues) {
                if (i.getYear().equals(service.catalogId)) {
                    if (latest == null) {
                        latest = i;
                    }
                    if (i.getAddedDate() != null && (latest.getAddedDate() == null || latest.getAddedDate().before(i.getAddedDate()))) {
                        latest = i;
                    }
                }
            }

            return latest;
        }

        @Override
        public final int compare(Publication first, Publication second) {
            MyLibraryItem firstIssue = issueFor(first);
            MyLibraryItem secondIssue = issueFor(second);

            // A side with an issue ranks first; between two issues, a dated one ranks before an
            // undated one.
            if (firstIssue != null && secondIssue != null && firstIssue.getAddedDate() != null && secondIssue.getAddedDate() != null) {
                // Both sides dated: the more recent added date sorts first.
                return secondIssue.getAddedDate().compareTo(firstIssue.getAddedDate());
            }

            if ((firstIssue == null) != (secondIssue == null)) {
                return secondIssue != null ? 1 : -1;
            }
            // Reaching here with firstIssue set means secondIssue is set too, since the check
            // above returned when only one side had an issue.
            if (firstIssue != null && (firstIssue.getAddedDate() == null) != (secondIssue.getAddedDate() == null)) {
                return secondIssue.getAddedDate() != null ? 1 : -1;
            }

            // Favorites sort before non-favorites.
            if (first.favorite != second.favorite) {
                return second.favorite ? 1 : -1;
            }

            // Higher rate sorts first.
            if (first.rate != second.rate) {
                return second.rate > first.rate ? 1 : -1;
            }

            // Titles in reverse alphabetical order, ignoring case: "Beta" sorts before "Alpha".
            return second.title.compareToIgnoreCase(first.title);
        }
    }

    public static final class SearchLock {
    }

    private final SearchLock sentinel = new SearchLock();
}
