/*
 * Reads one JSON file per issue into an in-memory grid of Entry objects and answers lookups on it
 * with bounds checks. load builds the file name from service, cid and date, then parses rows and
 * cells. It returns null for null input, a missing file or any read or parse error. The getters
 * never throw for positions outside the grid.
 */
package com.evsanor.pressreader.android.core;

import com.evsanor.pressreader.android.core.util.FileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The table of marked articles of one issue: rows of entries, each entry naming an article by up
 * to four layout keys. It is kept per service, publication and date in the cache folder
 * "markers" as a JSON array of rows, each row an array of {key1, key2, key3, key4} objects.
 */
public final class ArticleMarkers {

    /**
     * Missing keys are stored as null, so any of the four fields may be null.
     */
    public static final class Entry {
        public String key1;
        public String key2;
        public String key3;
        public String key4;
    }

    /**
     * Filled only by load. Rows may differ in length, and a row may be empty.
     */
    private final List<List<Entry>> rows = new ArrayList<List<Entry>>();

    /**
     * The markers stored for the publication's issue of that date, or null when none are stored.
     */
    public static ArticleMarkers load(String cid, Date issueDate, Service service) {
        if (cid == null || issueDate == null) {
            return null;
        }
        // Example: with no service and cid abc, the name is abc_, then the issue date as eight
        // digits of year, month and day, then .json. With a service, its name and an underscore
        // come first. The US locale keeps the digits the same in every device language.
        String name = (service != null ? service.name + "_" : "") + cid + "_"
                + new SimpleDateFormat("yyyyMMdd", Locale.US).format(issueDate) + ".json";
        File file = new File(DataStorageHelper.getCacheSubdir("markers"), name);
        if (!file.exists()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            JSONArray table = new JSONArray(FileUtils.readAllLines(in).toString());
            ArticleMarkers markers = new ArticleMarkers();
            for (int r = 0; r < table.length(); r++) {
                // A cell that is not an array still adds an empty row, so row numbers keep their
                // positions in the file.
                JSONArray row = table.optJSONArray(r);
                List<Entry> entries = new ArrayList<Entry>();
                for (int c = 0; row != null && c < row.length(); c++) {
                    JSONObject json = row.optJSONObject(c);
                    // Cells that are not objects are dropped, which moves the later cells of that
                    // row one column to the left.
                    if (json != null) {
                        Entry entry = new Entry();
                        entry.key1 = json.optString("key1", null);
                        entry.key2 = json.optString("key2", null);
                        entry.key3 = json.optString("key3", null);
                        entry.key4 = json.optString("key4", null);
                        entries.add(entry);
                    }
                }
                markers.rows.add(entries);
            }
            return markers;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public int getRowCount() {
        return rows.size();
    }

    public int getColumnCount(int row) {
        // A row outside the table counts as having zero columns.
        return row >= 0 && row < rows.size() ? rows.get(row).size() : 0;
    }

    /**
     * Null for a position outside the table.
     */
    public Entry getEntry(int row, int column) {
        if (row < 0 || row >= rows.size() || column < 0 || column >= rows.get(row).size()) {
            return null;
        }
        return rows.get(row).get(column);
    }
}
