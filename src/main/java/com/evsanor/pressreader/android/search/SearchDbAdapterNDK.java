/*
 * Keeps a local SQLite full-text search database through native calls, building SQL strings in
 * Java and handing them to native code. Articles go into an FTS4 table with the porter tokenizer
 * and into a suggestions table that shares its rowid, and searches are logged in a history table.
 * Each of the three query methods keeps one prepared statement in a field and returns one row per
 * call: the same text again steps the existing statement, while new text finalizes it and prepares
 * another. open() deletes the file and recreates the tables, so it must run before indexing.
 */
package com.evsanor.pressreader.android.search;

import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.layout.TextBlock;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class SearchDbAdapterNDK extends SearchDatabase {

	/**
	 * All native entry points are static synchronized, so calls from any thread are serialized on
	 * the class lock; callers treat a null or empty row from step as the end of results.
	 */
	public static synchronized native void openDb(String path);
	public static synchronized native void close();
	public static synchronized native long prepareStmt(String query);
	public static synchronized native String[] step(long stmt);
	public static synchronized native void finalize(long stmt);
	public static synchronized native void execute(String query);

	/**
	 * Statement handles owned by this instance, where 0 means none is prepared; close2, destroy
	 * and reset finalize and zero the search, suggestion and history handles respectively.
	 */
	private long searchStmt;
	private long suggestStmt;
	private long historyStmt;	
	private static String getDbPath() {
		return PressReaderApplication.instance.getDatabasePath("search.db").getAbsolutePath();
	}

	/**
	 * Doubles single quotes so the value fits inside a SQL string literal, e.g. O'Neil becomes
	 * O''Neil; null becomes the text null through String.valueOf.
	 */
	private static String literal(Object value) {
		return String.valueOf(value).replace("'", "''");
	}
	
	public static boolean nativeLoaded = false; 
    static {
        // Catching Throwable also covers UnsatisfiedLinkError, which is not an Exception; on
        // failure nativeLoaded stays false.
        try {
            System.loadLibrary("search");
            nativeLoaded = true;
        } catch (Throwable e) {
        	e.printStackTrace();
        	nativeLoaded = false;
        }
    }
	
    public SearchDbAdapterNDK() {
		openDb(getDbPath());		
	}
    
	@Override
	public final HashMap<String, String> queryArticles(SearchQuery query) {
		String q = query.getQuery();
		try {
			// Order matters: row values are copied by position, so this list must match the SELECT
			// column order.
			String[] COLUMNS_TO_RETURN = new String[] {
					"issue_id",
					"issue_title",
					"issue_publish_date",
					"language_code",
					"article_id",
					"article_title",
					"article_subtitle",
					"article_annotation",
					"article_text" 
			};
			
			StringBuilder sql = new StringBuilder(600);
			sql.append("SELECT ");
			for (String column : COLUMNS_TO_RETURN) {
				sql.append(column).append(", ");
			}
			
			// rank is selected last, so row indexes 0 to 8 still line up with COLUMNS_TO_RETURN;
			// it only orders the results and is not copied into the map.
			sql.append("rank(matchinfo(full_text_search, 'pcxnals'), 0.0, 0.0, 0.0, 0.0, 0.0, 2.0, 1.5, 0.0, 1.0) AS rank ");				           			
			sql.append("from full_text_search where full_text_search MATCH ");
			sql.append("'");
			sql.append(literal(q));
			sql.append("'");			
			sql.append(" ORDER BY rank DESC LIMIT 1000");
						
			HashMap<String,String> result = new HashMap<String,String>();
			// Same query as last time: continue stepping through the prepared statement
			if (queryText.equals(q) && this.searchStmt != 0) {
				// Each call returns the next row, so repeated calls page through at most 1000
				// results and null marks the end.
				String[] row = step(this.searchStmt);
				if (row == null || row.length <= 0)
					return null;
				
				int i = 0;
				for (String column : COLUMNS_TO_RETURN) {
					result.put(column, row[i]);
					i++;
				}
				return result;
			}
			else {
				// The previous statement is finalized before being replaced here.
				close2();
				this.searchStmt = prepareStmt(sql.toString());				
				// Set only after a successful prepare; if prepareStmt throws, searchStmt stays 0
				// and the next call prepares again.
				queryText = q;
				String[] row = step(this.searchStmt);
				if (row == null || row.length <= 0)
					return null;
				
				int i = 0;
				for (String column : COLUMNS_TO_RETURN) {
					result.put(column, row[i]);
					i++;
				}
				return result;
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	@Override
	public final HashMap<String, String> queryHistory(SearchQuery query) {
		final String q = query.getQuery();
     	try {
     		HashMap<String,String> result = new HashMap<String,String>();
     		if (searchText.equals(q) && this.historyStmt != 0) {
     			String[] row = step(this.historyStmt);
     			if (row == null || row.length <= 0)
    				return null; 
     			// Only history_text is returned; history_time serves only for ordering.
     			result.put("history_text", row[0]);
     			return result;
     		}
     		else {
     			String sql;
         		// Empty text lists all history; otherwise the appended * makes an FTS prefix
         		// match, e.g. new also matches news, and group by collapses repeated texts.
         		if (q == null || q.length() == 0) {        			
    				sql = "SELECT history_text, history_time FROM full_text_search_history group by history_text order by history_time DESC";        			
         		} else {
             		sql = "SELECT history_text, history_time FROM full_text_search_history where history_text MATCH '" + literal(q) + "*'" + " group by history_text order by history_time DESC";         			
         		}
         		reset();
         		this.historyStmt = prepareStmt(sql);
         		searchText = q;         		
     			String[] row = step(this.historyStmt);
     			if (row == null || row.length <= 0)
    				return null;
     			result.put("history_text", row[0]);     
     			return result; 
     		}        		
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }

	@Override
	public final HashMap<String, String> querySuggestions(SearchQuery query) {		
		final String q = query.getQuery();	
		// A trailing space means the last word is finished, which allows one more token in the
		// snippet below.
		boolean ends = (q != null && q.length() > 0) && (q.charAt(q.length() - 1) == ' ');
		// Strips punctuation and squeezes whitespace, then marks each word as a prefix: "Hello,
		// wor" becomes "Hello wor", then "Hello* wor*".
		String tmpQ = q.replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim();
		String[] splitStr = tmpQ.split("\\s");
		int n = splitStr.length;
		StringBuilder sb = new StringBuilder();
        for(int i =0; i < n;i++) { 
        	sb.append(splitStr[i]);
        	sb.append("*");        	
        	if (i < n - 1)
        		sb.append(" ");        		 
        }
        
        // e.g. "new york " gives n 2 and max_tokens 3.
        int max_tokens = ends ? n + 1 : n;

        final String sqlSuggests = sb.toString();
        
		try {			
			// FTS4 snippet with empty start, end and ellipsis markers over any column (-1) yields
			// max_tokens tokens of matching text; lowercasing lets DISTINCT merge case variants.
			String query_sql = "SELECT DISTINCT lower(snippet(suggestions,'','','', -1, "+max_tokens+")) AS term, srank(matchinfo(suggestions, 'pcxnals'), 2.0, 1.0) AS rank " +
								"FROM suggestions "+
								"WHERE suggestions MATCH '"+ literal(sqlSuggests) +"'"+
								" ORDER BY rank DESC LIMIT 20;";			
			// The statement is prepared only when the pattern changes; the step below runs either
			// way and returns the next suggestion.
			if (!filterText.equals(sqlSuggests) || this.suggestStmt == 0) {
				destroy();
				this.suggestStmt = prepareStmt(query_sql);
				filterText = sqlSuggests;
			}		
			return toSuggestionMap(step(this.suggestStmt), sqlSuggests);			
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
	}
	
	/**
	 * Returns null for empty text or no row; otherwise puts the first column under psuggestion
	 * after the same punctuation strip and whitespace squeeze as the query.
	 */
	private static HashMap<String, String> toSuggestionMap(String[] row, String text) {
		
		if (text == null || text.length() == 0)
			return null;
		
		HashMap<String, String> entry = null;
		try {			
			if (row != null && row.length > 0) {
				entry = new HashMap<String, String>();
	     		entry.put("psuggestion", row[0].replaceAll("[^\\w\\d\\s]", "").replaceAll("\\s+", " ").trim());         		         		
	     	}	
		}
		catch (Exception e) {
     		e.printStackTrace();
     	}
    	return entry;
	}

	@Override
	public final int countResults(SearchQuery query) {
		// Uses its own statement, finalized at once, so the search cursor is left alone; returns
		// -1 when no row comes back or the count does not parse.
		long tmpStmt = prepareStmt("SELECT count(*) AS total "+
								" from full_text_search where full_text_search MATCH '" + literal(query.getQuery()) + "'" +
								" ORDER BY total DESC LIMIT 1");
		final String[] row = step(tmpStmt);
		finalize(tmpStmt);
     	if (row == null || row.length == 0) {
			return -1;
		}
		else {
			 try {
				return Integer.parseInt(row[0]);

			} catch (Throwable e) {
				e.printStackTrace();
				return -1;
			}
		}
	}

	@Override
	public final long getArticleTime(Article article) {		
		// Indexes one article: block text is joined without separators into article_text, and the
		// method returns 0, or -1 on any failure.
		StringBuilder fullText = new StringBuilder();
		try {
			List<String> blocks = article.getBlocks();		
			if (blocks != null) {
				for (String block : blocks) {
					fullText.append(block);
				}
			}
		} catch (Throwable e) {			  
			e.printStackTrace();
			return -1;
		}
				
		//Issue
		Issue issue = article.issue;
		String issue_id = issue.id;     
		String issue_title = issue.title;     
		String issue_publish_date = "";
		String language_code = issue.language;					
		
		//Article
		TextBlock title = article.title;
		TextBlock subtitle = article.subtitle;
		TextBlock annotation = article.annotation;	

		// Locale.US keeps the formatted date digits ASCII whatever the device locale.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);	
		String indexedArticle = "";
		try {
        	issue_publish_date = simpleDateFormat.format(issue.date);
			indexedArticle = "REPLACE INTO full_text_search(issue_id, issue_title, issue_publish_date, language_code, article_id, article_title, article_subtitle, article_annotation, article_text) VALUES('" +
			literal(issue_id) + "', " + "'" + literal(issue_title) + "'" + ", '" + literal(issue_publish_date) + "', '" + literal(language_code) + "', '" + literal(article.articleId) + "'"; 
			
			// Missing text blocks become empty strings so the nine values stay aligned with the
			// column list.
			if (title == null)
				indexedArticle += ", " + "''";
			else
				indexedArticle += ", " + "'" + literal(title.text) + "'";
			if (subtitle == null)
				indexedArticle += ", " + "''";
			else
				indexedArticle += ", " + "'" + literal(subtitle.text) + "'";
			if (annotation == null)
				indexedArticle += ", " + "''";
			else
				indexedArticle += ", " + "'" + literal(annotation.text) + "'";       	
			indexedArticle += ", " + "'" + literal(fullText.toString()) + "'" + ");";

			execute(indexedArticle);
			// last_insert_rowid() gives the suggestions row the docid just written to
			// full_text_search, which indexIssue uses to delete both, so these two executes must
			// run back to back.
			String indexSuggstions = "";
			if (title == null) {
				indexSuggstions = "REPLACE INTO suggestions(docid, article_title, article_text) VALUES(last_insert_rowid(), " + "''";
			} else {
				indexSuggstions = "REPLACE INTO suggestions(docid, article_title, article_text) VALUES(last_insert_rowid(), " + "'" + literal(title.text) + "'";
			}			
			
			indexSuggstions += ", " + "'" + literal(fullText.toString()) + "'" + ");";

			execute(indexSuggstions);
        } catch (Exception e) {
        	e.printStackTrace();
        	return -1;
        }
        return 0;
	}

	@Override
	public final long getIssueTime(String text) {
		// Logs a search text with the current time in milliseconds; returns 0, or -1 if the insert
		// fails.
		String indexedHistory = "REPLACE INTO full_text_search_history(history_text, history_time) VALUES('" + literal(text) + "', "
	            + System.currentTimeMillis() + ");";	
		try {
			execute(indexedHistory);
		} catch (Throwable e) {		
			e.printStackTrace();
			return -1;
		}
		return 0;
	}
 
	@Override
	public final void indexIssue(MyLibraryItem issue) {	
		try {
			// Suggestions are deleted first because their docids are found only through
			// full_text_search rows, which the final delete removes; LIKE without wildcards acts
			// as an ASCII case-insensitive match.
			long select = prepareStmt("SELECT docid from full_text_search WHERE issue_id LIKE '" + literal(issue.getIssueId()) + "'");
			String[] row;
			while ((row = step(select)) != null) {				
				String indexSuggstions = "DELETE FROM suggestions WHERE docid = " + row[0];	
				execute(indexSuggstions);
			}
			finalize(select);
			String indexedArticle = "DELETE FROM full_text_search WHERE issue_id LIKE '" + literal(issue.getIssueId()) + "'";
			execute(indexedArticle);					
		} catch (Throwable e) {	
			e.printStackTrace();
		}		
	}
	
	@Override
	public final void open() {
		// Deleting the file first means every open starts from empty tables, dropping earlier
		// indexes and history.
		sync();
		openDb(SearchDbAdapterNDK.getDbPath());
		execute("CREATE VIRTUAL TABLE full_text_search USING FTS4 (issue_id TEXT NOT NULL,issue_title TEXT NOT NULL,issue_publish_date TEXT NOT NULL,language_code TEXT,article_id TEXT NOT NULL,article_title TEXT,article_subtitle TEXT,article_annotation TEXT,article_text TEXT, tokenize=porter);");
		execute("CREATE VIRTUAL TABLE suggestions USING FTS4 (article_title TEXT,article_text TEXT, tokenize=simple);");
		execute("CREATE VIRTUAL TABLE full_text_search_history USING FTS4 (history_text TEXT, history_time LONG);");
		// An fts4aux table exposing the term data of the suggestions index.
		execute("CREATE VIRTUAL TABLE full_text_search_index USING FTS4AUX (suggestions);");
	}	
	
	@Override
	public final void sync() {
		String path = getDbPath();
		File db = new File(path);
		db.delete();
	}
	
	@Override
	public final void close2() {
		// Zeroing the handle makes the next queryArticles call prepare a new statement.
		finalize(this.searchStmt);
		this.searchStmt = 0;
	}

	@Override
	public final void reset() {
		finalize(this.historyStmt);
		this.historyStmt = 0;
	}

	@Override
	public final void destroy() {
		finalize(this.suggestStmt);
		this.suggestStmt = 0;
	}

	@Override
	public final void flush() {
		try {
			// Removes only history rows; the article and suggestion indexes stay.
			execute("DELETE FROM full_text_search_history");		            	
        } 
    	catch(SQLiteException e){
    		e.printStackTrace();
    	}
	}
}
