/*
 * Builds one price override from XML attributes: a catalog id, a price, inclusion flags, an issue
 * date and a weekday choice, each read with the CatalogItem parse helpers.
 */
package com.evsanor.pressreader.android.core.catalog;

import java.util.Date;

import org.xml.sax.Attributes;

public final class PriceOverride extends CatalogItem {
    public String catalogId;
    public float price;
    public boolean appliesToSections;
    public Weekday issueWeekdays;
    public Date issueDate;
    public boolean isExcluded;

    public PriceOverride(Attributes attributes) {
        catalogId = attributes.getValue("cid");
        price = CatalogItem.parseFloatOrZero(attributes.getValue("price"));
        appliesToSections = CatalogItem.parseFlag(attributes.getValue("apply-to-sections"));
        isExcluded = CatalogItem.parseFlag(attributes.getValue("is-exclude"));
        issueDate = CatalogItem.parseDate(attributes.getValue("issue-date"));
        // valueOf needs an exact constant name; a missing attribute (null) or an unknown or
        // differently cased name falls back to Weekday.Empty.
        try {
            issueWeekdays = Weekday.valueOf(attributes.getValue("issue-weekdays"));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            issueWeekdays = Weekday.Empty;
        }
    }

    /**
     * Empty is the fallback used when no weekday name can be read.
     */
    public enum Weekday {
        Empty, Sunday, Monday, Tuesday, Wednesday, Thursday, Friday, Saturday, AllDays
    }
}
