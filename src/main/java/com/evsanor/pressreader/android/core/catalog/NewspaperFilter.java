/*
 * Describes a publication query: type, country, region, category, language, services, sort and
 * paging options, with defaults that depend on the filter type. It is passed as a Parcelable whose
 * payload is a Gson JSON string of its fields. Two filters count as equal when their toString
 * summaries match, so only fields that appear in that summary decide equality. clone copies the
 * services list, so a copy can change its service selection without touching the original.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.List;

public class NewspaperFilter implements Parcelable, Cloneable {

    public FilterType filterType;

    public Country country;

    public Category region;

    public Category category;

    public String title;

    public Publication.PublicationType publicationType;

    public String selectedCid;

    public int maxCount;

    public SortOrder sortOrder;

    public List<Service> services;

    public boolean allowDisplayFilterPanel;

    public boolean fillCountries = false;

    public String label;

    public boolean loadSupplements;

    public String[] columns;

    public String group;

    public boolean groupData;

    public boolean includeHidden;

    public int pageSize;

    public boolean selectionEnabled;

    public Publication selected;

    public List<String> cids;

    public Language language;

    public NewspaperFilter(FilterType filterType, Publication.PublicationType publicationType) {
        services = new ArrayList<>();
        allowDisplayFilterPanel = true;
        this.filterType = filterType;
        maxCount = 0;
        this.publicationType = publicationType;
        // The default sort comes from the stored settings; only Featured overrides it, with
        // FeaturedOrder.
        sortOrder = PressReaderApplication.instance.getSettings().getLocalStoreSort();

        // Favorites, Free, Recently and All get a localized label; Featured and the remaining
        // types leave label null.
        switch (filterType) {
            case Favorites:
                label = PressReaderApplication.instance.getString(R.string.my_publications);
                break;
            case Free:
                label = PressReaderApplication.instance.getString(R.string.top_free);
                break;
            case Recently:
                label = PressReaderApplication.instance.getString(R.string.recently_read);
                break;
            case Featured:
                sortOrder = SortOrder.FeaturedOrder;
                break;

            case All:
                label = PressReaderApplication.instance.getString(R.string.all);
                break;
            default:
                break;
        }
    }

    /**
     * publicationType stays null, so toString omits the Type= entry.
     */
    public NewspaperFilter(FilterType filterType) {
        this(filterType, null);
    }

    public NewspaperFilter() {
        this(FilterType.All);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Replaces the whole service list with this single service; null is ignored and leaves the
     * current list as it was.
     */
    public void setService(Service service) {
        if (service == null)
            return;

        services.clear();
        services.add(service);
    }

    /**
     * Collects each service's rowId in list order; for example, services with rows 3 and 7 give
     * {3, 7}. A null or empty list yields null, not an empty array.
     */
    public final Long[] getServiceIds() {
        if (services == null || services.isEmpty())
            return null;

        Long[] ids = new Long[services.size()];
        for (int i = 0; i < services.size(); i++) {
            ids[i] = services.get(i).rowId;
        }

        return ids;
    }

    /**
     * Gson writes every non-transient field, including the nested country, category and
     * publication objects, into one string; readFromParcel reads exactly that one string back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        String json = new Gson().toJson(this);
        dest.writeString(json);
    }

    public static final Creator<NewspaperFilter> CREATOR = new Creator<NewspaperFilter>() {
        @Override
        public NewspaperFilter createFromParcel(Parcel in) {
            return readFromParcel(in);
        }

        @Override
        public NewspaperFilter[] newArray(int size) {
            return new NewspaperFilter[size];
        }
    };

    /**
     * Gson runs the public no-argument constructor before filling fields from the JSON, so any
     * field missing from it keeps the default of an All filter.
     */
    public static NewspaperFilter readFromParcel(Parcel in) {
        return new Gson().fromJson(in.readString(), NewspaperFilter.class);
    }

    /**
     * services is copied into a new list. Every other reference, including cids, columns, country
     * and selected, is shared with the original.
     */
    @Override
    public Object clone() {
        try {
            NewspaperFilter clone = (NewspaperFilter) super.clone();
            clone.services = new ArrayList<>(services);
            return clone;
        } catch (CloneNotSupportedException cse) {
            cse.printStackTrace();
            return null;
        }
    }

    /**
     * Compares toString output, so label, columns, cids, pageSize, includeHidden and
     * selectionEnabled never affect equality. Country, region and category match by name only.
     */
    @Override
    public boolean equals(Object o) {
        if ((o != null) && (o instanceof NewspaperFilter)) {
            if (o == this) {
                return true;
            }
            return o.toString().equals(this.toString());
        } else {
            return false;
        }
    }

    /**
     * Writes the filter type, then set or non-default fields as Key=value pairs, each followed by
     * a space; GroupData and LoadSupplements always appear. For example, an All filter with Title
     * sort and nothing else set gives "All GroupData=false Sort=Title LoadSupplements=false ".
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(filterType).append(" ");

        if (country != null) {
            sb
                    .append("Country=")
                    .append(country.name)
                    .append(" ");
        }

        if (region != null) {
            sb
                    .append("Region=")
                    .append(region.name)
                    .append(" ");
        }

        if (language != null) {
            sb
                    .append("Language=")
                    .append(language.displayName)
                    .append(" ");
        }

        if (publicationType != null) {
            sb
                    .append("Type=")
                    .append(publicationType.name())
                    .append(" ");
        }

        if (category != null) {
            sb
                    .append("Category=")
                    .append(category.name)
                    .append(" ");
        }

        if (!TextUtils.isEmpty(group)) {
            sb
                    .append("Group=")
                    .append(group + " ");
        }

        sb
                .append("GroupData=")
                .append(groupData + " ");

        if (!TextUtils.isEmpty(title)) {
            sb
                    .append("Title=")
                    .append(title)
                    .append(" ");
        }

        if (selected != null) {
            sb
                    .append("Selected=")
                    .append(selected.title)
                    .append(" ");
        }

        if (!TextUtils.isEmpty(selectedCid)) {
            sb
                    .append("SelectedCid=")
                    .append(selectedCid)
                    .append(" ");
        }

        if (maxCount > 0) {
            sb
                    .append("Max=")
                    .append(maxCount)
                    .append(" ");
        }

        if (sortOrder != null) {
            sb
                    .append("Sort=")
                    .append(sortOrder)
                    .append(" ");
        }


        // Adds one Service= entry per service in list order, so the same services in another order
        // give a different string and unequal filters.
        if (!services.isEmpty()) {
            for (Service service : services) {
                sb
                        .append("Service=")
                        .append(service.name)
                        .append(" ");
            }
        }

        // Printed only in its non-default false state; fillCountries likewise appears only when
        // true.
        if (!allowDisplayFilterPanel) {
            sb
                    .append("allowDisplayFilterPanel=")
                    .append(allowDisplayFilterPanel)
                    .append(" ");
        }

        if (fillCountries) {
            sb
                    .append("fillCountries=")
                    .append(fillCountries)
                    .append(" ");
        }

        sb
                .append("LoadSupplements=")
                .append(loadSupplements)
                .append(" ");

        return sb.toString();
    }

    /**
     * True for any filter type other than Favorites, Free, Recently and Featured when title is
     * null or empty; for example, an All or Downloaded filter with no title.
     */
    public final boolean isUntitledCustom() {
        return !(FilterType.Favorites.equals(filterType) ||
                FilterType.Free.equals(filterType) ||
                FilterType.Recently.equals(filterType) ||
                FilterType.Featured.equals(filterType)) && TextUtils.isEmpty(title);
    }

    public enum FilterType {
        All, Favorites, Free, Recently, Featured, LinkedService, LinkedServiceWithDates, Downloaded, PurchaseAdvices
    }

    public enum SortOrder {
        Title, Rate, Date, FeaturedOrder
    }
}
