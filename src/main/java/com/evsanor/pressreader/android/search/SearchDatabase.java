/*
 * Search storage whose base methods return null, empty maps or zero and whose lifecycle methods do
 * nothing. The class also holds the names and FTS4 create statements for the search tables.
 * SearchQuery wraps query parameters in a JSON object. SearchItem is a value type that compares by
 * source id and text.
 */
package com.evsanor.pressreader.android.search;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base implementation returns no article rows (null), empty rows and zeros, so the loops in
 * SearchController end after their first call.
 */
public class SearchDatabase {
    protected final String ftsTable = "full_text_search";
    protected final String suggestionsTable = "suggestions";
    protected final String historyTable = "full_text_search_history";
    protected final String tag = "SearchDbAdapter";
    /**
     * The article index uses porter stemming; suggestions use simple tokenizing; the FTS4AUX table
     * exposes term statistics of the suggestions table.
     */
    protected final String createFtsTableSql = "CREATE VIRTUAL TABLE full_text_search USING FTS4 (issue_id TEXT NOT NULL,issue_title TEXT NOT NULL,issue_publish_date TEXT NOT NULL,language_code TEXT,article_id TEXT NOT NULL,article_title TEXT,article_subtitle TEXT,article_annotation TEXT,article_text TEXT, tokenize=porter);";
    protected final String createSuggestionsSql = "CREATE VIRTUAL TABLE suggestions USING FTS4 (article_title TEXT,article_text TEXT, tokenize=simple);";
    protected final String createHistorySql = "CREATE VIRTUAL TABLE full_text_search_history USING FTS4 (history_text TEXT, history_time LONG);";
    protected final String createIndexSql = "CREATE VIRTUAL TABLE full_text_search_index USING FTS4AUX (suggestions);";
    protected String queryText = "";
    protected String searchText = "";
    protected String filterText = "";

    /**
     * Parameters live in one JSON object; the search text is stored under the "query" key.
     */
    public static final class SearchQuery {
        private final JSONObject params = new JSONObject();

        public SearchQuery() { }

        public SearchQuery(String query) {
            try {
                this.params.put("query", query);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Copies every key of obj, overwriting existing ones, and returns this for chaining. If a
         * JSONException is thrown, the keys copied before it stay in place.
         */
        public final SearchQuery merge(JSONObject obj) {
            try {
                Iterator<String> i = obj.keys();
                while (i.hasNext()) {
                    String key = i.next();
                    this.params.put(key, obj.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        @Override
        public final String toString() {
            return this.params.toString();
        }

        /**
         * optString yields an empty string when no query was set.
         */
        public final String getQuery() {
            return this.params.optString("query");
        }

        /**
         * Public field carried alongside the query; it is not part of params or toString.
         */
        public Article article;
    }

    /**
     * Suggestion and history items have an empty sourceId; catalog results carry the publication
     * id and the latest issue date.
     */
    public static final class SearchItem {
        String text;
        String sourceId;
        Date date;
        /**
         * Result count, set by SearchController for suggestions and used to order them.
         */
        int count;

        public SearchItem(String text) {
            this("", text, null);
        }

        public SearchItem(String sourceId, String text, Date date) {
            // Nulls become empty strings, so equals and hashCode never meet a null field.
            this.sourceId = sourceId == null ? "" : sourceId;
            this.text = text == null ? "" : text;
            this.date = date;
        }

        @Override
        public final boolean equals(Object obj) {
            if (obj == null || !(obj instanceof SearchItem)) {
                return false;
            }

            SearchItem that = (SearchItem) obj;

            // Date and count are ignored, so two suggestions with the same text are equal whatever
            // their counts.
            return that.sourceId.equals(this.sourceId) && that.text.equals(this.text);
        }

        @Override
        public final int hashCode() {
            // Uses the same two fields as equals, keeping hash codes consistent with equality.
            return 31 * this.sourceId.hashCode() + this.text.hashCode();
        }
    }

    public HashMap<String, String> queryArticles(SearchQuery params) {
        // Callers read rows until null; with no search library there is no row.
        return null;
    }

    /**
     * An empty map ends SearchController's history loop on its first read.
     */
    public HashMap<String, String> queryHistory(SearchQuery params) {
        return new HashMap<String, String>();
    }

    public HashMap<String, String> querySuggestions(SearchQuery params) {
        return new HashMap<String, String>();
    }

    public long getArticleTime(Article key) {
        return 0;
    }

    public long getIssueTime(String issueKey) {
        return 0;
    }

    public void close2() {
    }

    public void indexIssue(MyLibraryItem item) {
    }

    public void open() {
    }

    public void reset() {
    }

    /**
     * Zero here makes SearchController discard every suggestion.
     */
    public int countResults(SearchQuery params) {
        return 0;
    }

    public void destroy() {
    }

    public void sync() {
    }

    public void flush() {
    }
}
