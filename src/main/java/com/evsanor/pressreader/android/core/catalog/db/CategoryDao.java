/*
 * Bulk-inserts and deletes category rows per service with an InsertHelper, and supplies the index
 * SQL for the categories name column.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.evsanor.pressreader.android.core.catalog.Category;

import java.util.Collection;

public final class CategoryDao extends BaseDao {

    /**
     * Index statements to run once the categories table exists; the index covers lookups by name.
     */
    public final static String[] createIndexSql = {
            "CREATE INDEX categories_idx_by_name ON categories(name);"
    };

    public static void insertCategories(SQLiteDatabase db, Collection<Category> categories) {
        // Column indices are looked up once and reused for every row, and the helper is closed in
        // finally even if an insert throws.
        DatabaseUtils.InsertHelper insertHelper = new DatabaseUtils.InsertHelper(db, "categories");
        final int servive_id = insertHelper.getColumnIndex("service_id");
        final int name = insertHelper.getColumnIndex("name");
        final int displayName = insertHelper.getColumnIndex("display_name");
        final int parentName = insertHelper.getColumnIndex("parent_name");
        try {
            for (Category category : categories) {
                insertHelper.prepareForInsert();
                insertHelper.bind(servive_id, category.getItemId());
                insertHelper.bind(name, category.name);
                insertHelper.bind(displayName, category.displayName);
                // Only the parent's name is stored, or null when the category has no parent.
                insertHelper.bind(parentName, category.parent != null ? category.parent.name : null);
                insertHelper.execute();
            }
        } finally {
            insertHelper.close();
        }
    }

    public static void deleteCategories(SQLiteDatabase db, long serviceId) {
        db.delete("categories", "service_id=?", new String[]{String.valueOf(serviceId)});
    }
}
