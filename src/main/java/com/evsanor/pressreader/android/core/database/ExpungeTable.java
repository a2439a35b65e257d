/*
 * Keeps page labels in the expunges table, one row per label tied to a library item through
 * my_library_item_id. saveExpunges writes a whole list of labels in one transaction. queryExpunges
 * and deleteExpunges read and remove an item's rows by that id. createIndexSql holds an index on
 * the column that both of those filter on.
 */
package com.evsanor.pressreader.android.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.core.DatabaseHelper;
import com.evsanor.pressreader.android.core.catalog.db.BaseDao;
import com.evsanor.pressreader.android.core.layout.PageLabel;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;

import java.util.Iterator;
import java.util.List;

public final class ExpungeTable extends BaseDao {
   public static final String[] createIndexSql = new String[]{"CREATE INDEX expunges_idx_by_my_library_item_id ON expunges(my_library_item_id);"};

   /**
    * Does nothing when no database is open. One ContentValues is cleared and reused for each
    * label, so no value from the previous label carries over. Any exception skips
    * setTransactionSuccessful, so endTransaction in finally rolls back every row inserted so far
    * and the batch is all or nothing.
    */
   public static void saveExpunges(List<PageLabel> labels) {
      ContentValues values = new ContentValues();
      SQLiteDatabase database = DatabaseHelper.getDatabase();
      if(database != null) {
         try {
            database.beginTransaction();
            Iterator<PageLabel> iterator = labels.iterator();

            while(true) {
               if(!iterator.hasNext()) {
                  database.setTransactionSuccessful();
                  break;
               }

               PageLabel label = iterator.next();
               values.clear();
               values.put("my_library_item_id", Long.valueOf(label.libraryItemId));
               values.put("page_number", Integer.valueOf(label.pageNumber));
               values.put("label", label.text);
               values.put("label_orientation", Integer.valueOf(label.orientation));
               values.put("font_name", label.fontName);
               values.put("font_size", Integer.valueOf(label.fontSize));
               values.put("font_color", Integer.valueOf(label.fontColor));
               // Border style and thickness are stored as enum ordinals, so reordering those enum
               // constants changes how rows already saved read back.
               values.put("border_style", Integer.valueOf(label.borderStyle.ordinal()));
               values.put("border_thickness", Integer.valueOf(label.borderThickness.ordinal()));
               values.put("border_color", Integer.valueOf(label.borderColor));
               values.put("fill_color", Integer.valueOf(label.fillColor));
               // All rectangles of a label go into one text column as Gson JSON.
               values.put("rects", (new Gson()).toJson(label.rects));
               // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, so
               // such a row is left out while the others still commit.
               database.insert("expunges", null, values);
            }
         } catch (Exception e) {
            e.printStackTrace();
            return;
         } finally {
            database.endTransaction();
         }

      }
   }

   public static Cursor queryExpunges(MyLibraryItem item) {
      // The item's library id is bound as a string argument to the where clause.
      return query("expunges", null, "my_library_item_id = ?", new String[]{String.valueOf(item.getLibraryId())}, null);
   }

   public static void deleteExpunges(MyLibraryItem item) {
      SQLiteDatabase database = DatabaseHelper.getDatabase();
      if(database != null) {
         try {
            // The numeric id is written straight into the where clause. A SQLiteException is only
            // printed, so the caller cannot tell whether rows were removed.
            database.delete("expunges", "my_library_item_id = " + item.getLibraryId(), null);
         } catch (SQLiteException e) {
            e.printStackTrace();
         }

      }
   }
}
