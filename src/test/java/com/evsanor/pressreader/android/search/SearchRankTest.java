/*
 * Adds two articles to the app's search database and checks that each call to queryArticles with
 * the same query gives the next match in rank order, and null once the matches run out.
 */
package com.evsanor.pressreader.android.search;

import static org.junit.Assert.*;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The search store's order of articles: rank() of the native search library (its stand-in in stubs/search). */
@RunWith(RobolectricTestRunner.class)
public class SearchRankTest {

    /** An article whose title holds the word is listed above one whose text holds it once. */
    @Test
    public void titleRanksAboveText() throws Exception {
        SearchDatabase search = PressReaderApplication.instance.getSearchDatabase();
        search.open();
        // Both articles reach the database through getArticleTime; "festival" is in the second
        // one's title and only once in the first one's text, so the second must come first.
        search.getArticleTime(article("b7f7b3c2-0000-4000-8000-000000000001", "Boats in the bay", "The festival opened on the quay with music from noon."));
        search.getArticleTime(article("b7f7b3c2-0000-4000-8000-000000000002", "Harbour festival", "Crowds came to the quay to watch the boats and hear the bands."));
        SearchDatabase.SearchQuery query = new SearchDatabase.SearchQuery("festival");
        assertEquals("b7f7b3c2-0000-4000-8000-000000000002", search.queryArticles(query).get("article_id"));
        assertEquals("b7f7b3c2-0000-4000-8000-000000000001", search.queryArticles(query).get("article_id"));
        assertNull(search.queryArticles(query));
    }

    /** An online article in the app's JSON form: an issue of one page with this article. */
    static Article article(String id, String title, String text) throws Exception {
        // Builds the JSON of an online issue, with the article's fields at the top level beside
        // the Issue object, and returns the first article of the first page.
        Issue issue = Issue.fromJsonObject(new JSONObject().put("Issue", new JSONObject().put("Id", "100120260101").put("Title", "Morning Courier"))
                .put("Language", "sv").put("Date", 0L).put("Uid", id).put("Title", title).put("Text", text));
        return issue.getPages().get(0).articles.get(0);
    }
}
