/*
 * Holds a key with its comma-separated text and the split list; for example, "a,b,,c" gives a, b,
 * empty, c.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Arrays;
import java.util.List;

public final class DelimitedValues {

    public String key;

    public String rawValues;

    public List<String> values;

    public DelimitedValues(String key, String values) {
        this.key = key;
        this.rawValues = values;
        this.values = Arrays.asList(this.rawValues.split(","));
    }

}
