/*
 * Models a catalog publication, built either from a library item or from XML node attributes, with
 * getters that combine data across related publications. The editions list feeds getMaxRate and
 * getLatestDate. The children list feeds getLatestEdition, getServices and hasIssueOn, so the two
 * lists are read separately and never merged. The display name is worked out once and cached, and
 * isSchedule checks for a weekday mask at the start of a schedule string.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.graphics.Color;
import android.text.TextUtils;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.core.util.XmlNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Pattern;

public final class Publication extends CatalogItem implements Cloneable {

    /**
     * Seven positions, Sunday first; each holds that day's letter in either case or '-', and any
     * text may follow. DOTALL lets the trailing text span line breaks.
     */
    private static final Pattern WEEKDAYS_PATTERN = Pattern.compile("[Ss-][Mm-][Tt-][Ww-][Tt-][Ff-][Ss-].*", Pattern.DOTALL);

    public int accessLevel;
    public Country primaryCategory;
    public List<Category> categories;
    public List<Category> secondaryCategories;
    public List<String> tags;
    public List<Country> countries;
    public String catalogId;
    public String countryIsoCode;
    public String parentName;
    public String title;
    public boolean subscribed;
    public boolean isHidden;
    public boolean readingAllowed;
    public boolean printingAllowed;
    public boolean exportAllowed;
    public Date latestDate;
    public Date nextIssueDate;
    /** The one issue picked for this publication, e.g. in a bundle selection. */
    public Date issueDate;
    public boolean smartEnabled;
    public int imageBackgroundColor;
    public String media;
    public boolean rightToLeft;
    public int rate;
    public boolean visible = true;
    public Integer rank;
    public boolean isBlocked;
    public String supplementName;
    public String schedule;
    public Language language;
    public String parentCid;
    public boolean favorite;
    public boolean free;
    public boolean languageSupported;
    public String languageIsoCode;
    public int displayOrder;
    public PublicationType type = PublicationType.Newspaper;
    public String regionalParentName;
    public String regionalParentCid;
    public String expungeVersion = "";
    public int issueVersion;
    public int layoutVersion;
    public int previewWidth;
    public int previewHeight;
    public List<Publication> editions = new ArrayList<>();
    private String cachedDisplayName;
    public List<Publication> children;

    /**
     * Copies only the service, catalog id, title, date and visibility; every other field keeps its
     * default, and a read-only library item becomes invisible.
     */
    public static Publication fromLibraryItem(MyLibraryItem item) {
        Publication publication = new Publication();
        Service serviceByName = ServiceRegistry.getByName(item.getServiceName());
        // itemId holds the service row id; getServices and hasIssueOn later match it against
        // service row ids.
        publication.itemId = serviceByName.rowId;
        publication.catalogId = item.getYear();
        publication.title = item.getTitle();
        publication.latestDate = item.getDate();
        publication.visible = !item.isReadOnly();
        return publication;
    }

    /**
     * Maps each attribute onto a field. Flags go through parseFlag, and numbers go through
     * parseIntOrDefault, which gives the default shown when the attribute is missing.
     */
    public static Publication fromAttributes(final long serviceId, XmlNode node) {
        Publication publication = new Publication();
        publication.itemId = serviceId;
        publication.catalogId = node.getAttribute("cid");
        publication.title = node.getAttribute("title");
        publication.parentName = node.getAttribute("parent-name");
        publication.readingAllowed = parseFlag(node.getAttribute("reading-allowed"));
        publication.printingAllowed = parseFlag(node.getAttribute("printing-allowed"));
        publication.exportAllowed = parseFlag(node.getAttribute("export-allowed"));
        publication.smartEnabled = parseFlag(node.getAttribute("enable-smart"));
        // The colour is read in base 16, unlike rate and the preview sizes in base 10; for example
        // "FF" gives 255, and a missing value gives Color.WHITE.
        publication.imageBackgroundColor = parseIntOrDefault(node.getAttribute("image-background-color"), 16, Color.WHITE);
        publication.media = node.getAttribute("media");
        publication.rightToLeft = parseFlag(node.getAttribute("is-right-to-left"));
        publication.rate = parseIntOrDefault(node.getAttribute("rate"), 10, 0);
        publication.supplementName = node.getAttribute("supplement-name");
        publication.schedule = node.getAttribute("schedule");
        publication.subscribed = parseFlag(node.getAttribute("subscribed"));
        publication.countryIsoCode = node.getAttribute("countryISOCode");
        publication.language = new Language(node.getAttribute("language"), node.getAttribute("languageISOCode"));
        publication.languageIsoCode = node.getAttribute("languageISOCode");
        publication.favorite = parseFlag(node.getAttribute("is-favorite"));
        publication.free = parseFlag(node.getAttribute("is-free"));
        publication.parentCid = node.getAttribute("parent-cid");
        publication.languageSupported = parseFlag(node.getAttribute("is-language-supported"));
        // parse turns anything other than "Magazine" in any case into Newspaper, so the default
        // given here applies only when the attribute is absent.
        publication.type = PublicationType.parse(getStringOrDefault(node, "type", PublicationType.Newspaper.name()));
        publication.previewWidth = parseIntOrDefault(node.getAttribute("preview-width"), 10, 0);
        publication.previewHeight = parseIntOrDefault(node.getAttribute("preview-height"), 10, 0);
        publication.regionalParentCid = node.getAttribute("regional-parent-cid");
        publication.regionalParentName = node.getAttribute("regional-parent-name");
        return publication;
    }

    /**
     * Returns null if super.clone throws CloneNotSupportedException; the exception is logged
     * instead of rethrown.
     */
    @Override
    public final Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ignored) {
            ignored.printStackTrace();
        }
        return null;
    }

    /**
     * Returns text for displaying (i.e to user), without a leading "The ".
     */
    public final String getDisplayName() {
        // Worked out on the first call that sees a non-empty title, then cached; for example "The
        // Times " becomes "Times". Only the exact prefix "The " is removed. Later title changes
        // are not picked up, and with an empty title the method returns null and tries again on
        // the next call.
        if (cachedDisplayName == null && !TextUtils.isEmpty(title)) {
            String displayName = title;
            cachedDisplayName = displayName.replaceFirst("^The ", "").trim();
        }
        return cachedDisplayName;
    }

    /**
     * Highest rate among this publication and its editions; for example, rate 3 with editions
     * rated 5 and 2 gives 5.
     */
    public final int getMaxRate() {
        int result = rate;
        for (Publication edition : editions)
            result = Math.max(result, edition.rate);
        return result;
    }

    /**
     * Returns the latest non-null date among this publication and its editions, or null if none
     * has one. While the result is still null, any edition's date replaces it.
     */
    public final Date getLatestDate() {
        Date result = latestDate;
        for (Publication edition : editions)
            if (result == null || (edition.latestDate != null && edition.latestDate.compareTo(result) > 0))
                result = edition.latestDate;
        return result;
    }

    public final String getCountryIsoCode() {
        return countryIsoCode == null ? "" : countryIsoCode;
    }

    /**
     * A publication that names itself as parent counts as having none.
     */
    public final boolean hasParent() {
        return !TextUtils.isEmpty(parentCid) && !catalogId.equals(parentCid);
    }

    /**
     * Creates the list on first access; the methods below read the field directly and treat null
     * as no children.
     */
    public final List<Publication> getChildren() {
        if (children == null) {
            children = new ArrayList<>();
        }
        return children;
    }

    /**
     * Compares the latestDate field, not getLatestDate, so editions play no part here. A child
     * wins only with a strictly later non-null date, and this publication is the result when no
     * child beats it, so the method never returns null.
     */
    public final Publication getLatestEdition() {
        Publication latestEdition = this;
        if (children != null) {
            for (Publication child : children) {
                if (child.latestDate != null && (latestEdition.latestDate == null || latestEdition.latestDate.getTime() < child.latestDate.getTime()))
                    latestEdition = child;
            }
        }
        return latestEdition;
    }

    public final Date getLatestIssueDate() {
        Publication latestEdition = getLatestEdition();
        return latestEdition == null ? null : latestEdition.latestDate;
    }

    /**
     * Collects this publication's service and, recursively, those of all children. Results are
     * keyed by name, so a service reached twice appears once, and a service id the registry cannot
     * find is skipped. The order of the result follows the Hashtable, not the tree.
     */
    public final List<Service> getServices() {
        Hashtable<String, Service> services = new Hashtable<>();
        Service service = ServiceRegistry.getById(getItemId());
        if (service != null) {
            services.put(service.name, service);
        }
        if (children != null && !children.isEmpty()) {
            for (Publication child : children) {
                for (Service s : child.getServices()) {
                    services.put(s.name, s);
                }
            }
        }
        return new ArrayList<>(services.values());
    }

    /**
     * Checks only this publication and its direct children. Date.equals compares milliseconds, so
     * the date must match latestDate exactly, under the same service row id.
     */
    public final boolean hasIssueOn(final Service service, final Date date) {
        if (date == null || service == null) {
            return false;
        }
        List<Publication> set = new ArrayList<>();
        set.add(this);
        if (children != null && !children.isEmpty()) {
            set.addAll(children);
        }
        for (Publication child : set) {
            if (date.equals(child.latestDate) && service.rowId == child.getItemId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only access level 1 counts; the level is 0 unless set.
     */
    public final boolean hasFullAccess() {
        return accessLevel == 1;
    }

    public enum PublicationType {
        Newspaper, Magazine;

        /**
         * Case-insensitive; null, empty or any other text gives Newspaper.
         */
        public static PublicationType parse(String value) {
            if ("Magazine".equalsIgnoreCase(value)) {
                return Magazine;
            } else {
                return Newspaper;
            }
        }

        /**
         * Reads string resources through PressReaderApplication.instance, which must be set before
         * this is called.
         */
        public final String getLocalizedName() {
            if (this == Magazine) {
                return PressReaderApplication.instance.getResources().getString(R.string.magazines);
            } else {
                return PressReaderApplication.instance.getResources().getString(R.string.newspapers);
            }
        }
    }

    /**
     * True for an empty schedule or one that starts with a weekday mask
     * (one letter or '-' per day, Sunday first).
     */
    public static boolean isSchedule(String schedule) {
        // For example, "SMTWTFS" and "-M-W-F-", with or without trailing text, match. "MTWTFSS"
        // fails because the first position must be S or '-'. Null and "" return true.
        return TextUtils.isEmpty(schedule) || WEEKDAYS_PATTERN.matcher(schedule).matches();
    }
}
