/*
 * Stores the page layout rows of a library item in the pages table: page number, page and section
 * names, bounds and zoom scales. savePages replaces the item's rows in one transaction, queryPages
 * reads them back and deletePages removes them. createIndexSql indexes my_library_item_id, the
 * column that all three methods filter on.
 */
package com.evsanor.pressreader.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;
import com.evsanor.pressreader.android.core.layout.Page;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Iterator;
import java.util.List;

public final class PageTable extends BaseDao {
   public static final String[] createIndexSql = new String[]{"CREATE INDEX pages_idx_by_my_library_item_id ON pages(my_library_item_id);"};

   /**
    * Does nothing when no database is open. Any exception skips setTransactionSuccessful, so
    * endTransaction in finally rolls back both the delete and every insert, and the old pages stay
    * in place.
    */
   public static void savePages(List<Page> pages) {
      ContentValues values = new ContentValues();
      SQLiteDatabase database = DatabaseHelper.getDatabase();
      if(database != null) {
         try {
            database.beginTransaction();
            // Replace all pages stored for the library item of the first page
            if(!pages.isEmpty()) {
               // Only the first page's item is cleared. Pages in the list that belong to other
               // items are inserted on top of whatever rows those items already have.
               database.delete("pages", "my_library_item_id=?", new String[]{String.valueOf(pages.get(0).issue.library.getLibraryId())});
            }

            Iterator<Page> iterator = pages.iterator();

            while(true) {
               if(!iterator.hasNext()) {
                  database.setTransactionSuccessful();
                  break;
               }

               Page page = iterator.next();
               values.clear();
               values.put("my_library_item_id", Long.valueOf(page.issue.library.getLibraryId()));
               values.put("page_number", Integer.valueOf(page.pageNumber));
               values.put("page_name", page.pageName);
               values.put("section_name", page.sectionName);
               values.put("width", Integer.valueOf(page.bounds.width));
               values.put("height", Integer.valueOf(page.bounds.height));
               // Zoom scales are kept as the single string that the page builds, not as separate
               // columns.
               values.put("zoom_scales", page.zoomScalesString());
               database.insert("pages", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         } finally {
            database.endTransaction();
         }

      }
   }

   public static Cursor queryPages(MyLibraryItem item) {
      // The projection reads SELECT DISTINCT page_number, *, so DISTINCT applies to whole rows and
      // removes only rows that are exact duplicates. page_number is passed as the last argument.
      return query("pages", new String[]{"DISTINCT page_number", "*"}, "my_library_item_id = ?", new String[]{String.valueOf(item.getLibraryId())}, "page_number");
   }

   public static void deletePages(MyLibraryItem item) {
      SQLiteDatabase database = DatabaseHelper.getDatabase();
      if(database != null) {
         try {
            // The id is concatenated into the where clause. Failures are only printed and are not
            // reported to the caller.
            database.delete("pages", "my_library_item_id = " + item.getLibraryId(), null);
         } catch (SQLiteException e) {
            e.printStackTrace();
         }

      }
   }
}
