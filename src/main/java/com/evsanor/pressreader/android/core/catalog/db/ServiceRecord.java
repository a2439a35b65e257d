/*
 * Plain holder for a service's id, name, version and a list of string entries that starts empty.
 */
package com.evsanor.pressreader.android.core.catalog.db;

import java.util.ArrayList;
import java.util.List;

public final class ServiceRecord {
    public long serviceId;
    public String name;
    public int version;
    public List<String> entries = new ArrayList<>();
}
