package com.evsanor.pressreader.android.core.catalog.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evsanor.pressreader.android.core.DatabaseHelper;

public abstract class BaseDao {

    /** @param sql The SQL query.
     * @param selectionArgs You may include ?s in where clause in the query,
     *     which will be replaced by the values from selectionArgs. The
     *     values will be bound as Strings.
     * @return A {@link Cursor} object, or null if there is no database or the query failed.
     */
    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        // Returns null when there is no database or the query throws; callers must check and close
        // the cursor.
        Cursor cursor = null;
        System.currentTimeMillis();
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        try {
            cursor = db.rawQuery(sql, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    protected static Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        System.currentTimeMillis();
        SQLiteDatabase db = DatabaseHelper.getDatabase();
        if (db == null) {
            return null;
        }
        try {
            cursor = db.query(table, columns, selection, selectionArgs, null, null, sortOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns 0 when the database is missing or the query fails. where is appended verbatim, so
     * values belong in args.
     */
    public static int count2(String tableName, String where, String[] args) {
        int result = 0;
        Cursor c = null;
        StringBuilder sql = new StringBuilder("SELECT COUNT(1) FROM ")
                .append(tableName);
        if (!TextUtils.isEmpty(where)) {
            sql.append(" WHERE ").append(where);
        }
        try {
            c = rawQuery(sql.toString(), args);
            if (c != null && c.moveToFirst()) {
                result = c.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

}
