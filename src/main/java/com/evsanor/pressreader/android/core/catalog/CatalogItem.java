/*
 * Base for catalog records that carry a row id (-1 until assigned), with lenient parsers that turn
 * text or XML attributes into flags, numbers and dates and fall back to defaults instead of
 * throwing when input is empty or malformed.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.text.TextUtils;

import com.evsanor.pressreader.android.core.util.XmlNode;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class CatalogItem {

    protected long itemId = -1;

    public long getItemId() {
        return itemId;
    }

    public final void setItemId(long id) {
        itemId = id;
    }

    /**
     * SimpleDateFormat is not thread-safe, so parseDate locks this shared static instance.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.US);

    /**
     * Only "1" yields true; "true", "0", null and empty text all yield false.
     */
    protected static boolean parseFlag(String value) {
        return !TextUtils.isEmpty(value) && value.equalsIgnoreCase("1");
    }

    protected static float parseFloatOrZero(String value) {
        if (TextUtils.isEmpty(value))
            return 0f;

        try {
            return Float.parseFloat(value);
        } catch (Exception e) {
            return 0f;
        }
    }

    /**
     * Null or empty text, and anything Integer.parseInt rejects, give defVal; for example "ff"
     * with radix 16 gives 255, while "12a" with radix 10 gives defVal.
     */
    protected static int parseIntOrDefault(String value, int radix, int defVal) {
        if (TextUtils.isEmpty(value))
            return defVal;

        try {
            return Integer.parseInt(value, radix);
        } catch (Exception e) {
            return defVal;
        }
    }

    /**
     * Text the yyyyMMdd format cannot parse yields the current time rather than an error.
     */
    protected static Date parseDate(String date) {
        try {
            synchronized (dateFormat) {
                return dateFormat.parse(date);
            }
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * A null node makes getAttribute throw NullPointerException, which is caught here and turned
     * into defVal.
     */
    protected static String getStringOrDefault(XmlNode node, String attrName, String defVal) {
        try {
            return node.getAttribute(attrName);
        }
        catch (NullPointerException e) {
            return defVal;
        }
    }
}
