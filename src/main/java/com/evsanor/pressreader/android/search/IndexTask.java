/*
 * Background task that walks every issue in the user's library, loads each issue's layout and
 * visits its pages and articles, asking the search database for each visited article's time. Pages
 * or articles that are null are skipped. An article is also skipped when its key was already
 * collected from an earlier article's linked articles in the same issue. A failure while handling
 * one issue is printed and the loop moves on to the next issue, while an outer catch stops
 * anything else from escaping run.
 */
package com.evsanor.pressreader.android.search;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.ArrayList;
import java.util.List;

public final class IndexTask extends TaskExecutor.Task {

    /**
     * Database asked for article times; fixed at construction.
     */
    final SearchDatabase database;

    public IndexTask(SearchDatabase database, String name) {
        super(name);
        this.database = database;
    }


    @Override
    public final void run() {
        try {
            final SearchDatabase database = this.database;
            // Read once per run, so issues added to the library during the run are not visited.
            final List<MyLibraryItem> libraryIssues = PressReaderApplication.instance.getMyLibrary().getItems();

            for (MyLibraryItem issue : libraryIssues) {
                try {
                    final Issue layout = Issue.load(issue);
                    // Linked-article keys seen so far; recreated for each issue, so repeats are
                    // only detected within one issue.
                    final List<String> articles = new ArrayList<String>();

                    for (int i = 0, n = layout.getPages().size(); i < n; ++i) {
                        final Page page = layout.getPage(i);

                        // A page may be missing or have no article list; both cases are skipped
                        // rather than failing the issue.
                        if (page == null || page.articles == null) {
                            continue;
                        }

                        for (int j = 0, m = page.articles.size(); j < m; ++j) {
                            final Article article = page.articles.get(j);

                            if (article == null) {
                                continue;
                            }

                            // Linear lookup on the list; the cost grows with the number of linked
                            // keys in the issue.
                            if (articles.contains(article.getKey())) {
                                continue;
                            }

                            for (Article linked : article.getLinkedArticles(true)) {
                                final String linkedKey = linked.getKey();
                                if (!articles.contains(linkedKey)) {
                                    articles.add(linkedKey);
                                }
                            }

                            article.getKey();
                            database.getArticleTime(article);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
