/*
 * Backs a list of bundles with a flat row list that mixes section headers and bundle rows. The row
 * list is built once at construction. When BundleCatalog has stored bundle groups XML in the
 * default preferences, the rows follow those groups; otherwise the bundles are sorted by billing
 * cycle and a header is inserted at each change. getView fills one shared row layout with either a
 * header or a bundle's title, item count, duration and limit, and highlights the row at
 * selectedIndex.
 */
package com.evsanor.pressreader.android.bundles;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.DelimitedValues;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.util.XmlNode;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BundleListAdapter extends BaseAdapter {
    /**
     * Position of the row drawn in the highlight colour; -1 matches no row.
     */
    public int selectedIndex = -1;
    private Context context;
    private LayoutInflater inflater;
    private List<SubscriptionProduct> bundles;
    /**
     * Lookup used when building rows from groups; if two bundles share a product id, the later one
     * wins.
     */
    private Map<String, SubscriptionProduct> bundlesById;
    /**
     * Rows in display order; each row holds either a header or a bundle.
     */
    private List<ListItem> items;
    private SimpleDateFormat dateFormat;

    private BundleListAdapter(Context context, List<SubscriptionProduct> bundles) {
        this.context = context;
        this.dateFormat = new SimpleDateFormat(this.context.getString(R.string.date_format_2),
                Locale.getDefault());
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bundles = bundles;
        this.bundlesById = new HashMap<>(bundles.size());
        for (SubscriptionProduct bundle : this.bundles) {
            this.bundlesById.put(bundle.productId, bundle);
        }
        loadBundles();
    }

    /**
     * The byte parameter only selects this public constructor, which delegates unchanged.
     */
    public BundleListAdapter(Context context, List<SubscriptionProduct> bundles, byte t) {
        this(context, bundles);
    }

    // Uses the stored bundle groups when present, otherwise groups the bundles by billing cycle.
    @SuppressWarnings("unchecked")
    private void loadBundles() {
        this.items = new ArrayList<>();
        String bundleGroupsXml = PressReaderApplication.instance.getSettings().getDefaultPrefs().getString("BundleGroups", "");
        if (!TextUtils.isEmpty(bundleGroupsXml)) {
            XmlNode rootNode = new XmlNode();
            rootNode.parseString(bundleGroupsXml);
            // Each child is one bundle-group element written by BundleCatalog.
            for (int i = 0; i < rootNode.children.size(); i++) {
                XmlNode g = rootNode.getChildAt(i);
                String groupName = g.getAttribute("name");
                String bundleIds = g.getAttribute("bundleIds");
                boolean groupHeaderAdded = false;
                DelimitedValues ids = new DelimitedValues(groupName, bundleIds);
                // Ids that are not among this adapter's bundles are skipped, and a group's header
                // is added only before its first matching bundle, so a group with no matches shows
                // nothing. Bundles that no group names are not listed.
                for (String id : ids.values) {
                    SubscriptionProduct bundle = this.bundlesById.get(id);
                    if (bundle != null) {
                        if (!groupHeaderAdded) {
                            this.items.add(new ListItem(ids.key));
                            groupHeaderAdded = true;
                        }
                        this.items.add(new ListItem(bundle));
                    }
                }
            }
        } else {
            // Sorts the caller's list in place by billing cycle order, so bundles with the same
            // cycle are adjacent and share one header.
            Collections.sort(this.bundles, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return ((SubscriptionProduct) lhs).getBillingCycle().compareTo(((SubscriptionProduct) rhs).getBillingCycle());
                }
            });
            SubscriptionProduct.BillingCycle currentType = null;
            for (SubscriptionProduct bundle : this.bundles) {
                // A header is inserted each time the cycle changes; for example, cycles
                // SingleCopy, SingleCopy, Flexible produce header, bundle, bundle, header, bundle.
                if (currentType == null || currentType != bundle.getBillingCycle()) {
                    String headerText;
                    switch (bundle.getBillingCycle()) {
                        case SingleCopy:
                            headerText = PressReaderApplication.instance.getResources().getString(
                                    R.string.bundles_single_copy);
                            break;
                        case Flexible:
                            headerText = PressReaderApplication.instance.getResources().getString(
                                    R.string.bundles_flexible);
                            break;
                        // Every cycle other than single copy and flexible is labelled monthly.
                        default:
                            headerText = PressReaderApplication.instance.getResources().getString(
                                    R.string.bundles_monthly);
                    }
                    this.items.add(new ListItem(headerText));
                }
                currentType = bundle.getBillingCycle();
                this.items.add(new ListItem(bundle));
            }
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the bundle for bundle rows and the header text for header rows.
        ListItem item = this.items.get(position);
        if (item.product != null) {
            return item.product;
        }
        return item.header;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        // Row views are recycled, so the header and info parts have their visibility set on every
        // call to make a reused row show the right part.
        if (v == null) {
            v = this.inflater.inflate(R.layout.bundle_list_item, parent, false);
        }
        final ListItem item = this.items.get(position);
        TextView bundleTitle = (TextView) v.findViewById(R.id.bundle_title);
        View bundleInfo = v.findViewById(R.id.bundle_info);
        TextView sectionTitle = (TextView) v.findViewById(R.id.bundle_section);
        if (item.header != null) {
            bundleInfo.setVisibility(View.GONE);
            sectionTitle.setVisibility(View.VISIBLE);
            // Group names were URL-encoded when stored, so they are decoded here; billing-cycle
            // headers pass through the same decode.
            sectionTitle.setText(URLDecoder.decode(item.header));
        } else {
            SubscriptionProduct bundle = item.product;
            bundleTitle.setText(bundle.productName);
            bundleTitle.setSingleLine(true);
            bundleTitle.setEllipsize(TextUtils.TruncateAt.END);
            bundleInfo.setVisibility(View.VISIBLE);
            sectionTitle.setVisibility(View.GONE);
            TextView issues = (TextView) v.findViewById(R.id.bundle_items);
            // Shows the number of catalog ids in the bundle, followed by the localised items
            // label.
            issues.setText(bundle.cids.size()
                    + " "
                    + this.context.getString(R.string.subscriptions_items));
            TextView duration = (TextView) v.findViewById(R.id.bundle_prepaid_issues_expired_after);
            // A value of "1200m" shows no duration. Any other value has "m" replaced by the month
            // label, so "6m" becomes "; 6" followed by that label.
            if (!"1200m".equals(bundle.prepaidIssuesExpiredAfter)) {
                duration.setText("; " + bundle.prepaidIssuesExpiredAfter.replace("m", this.context.getString(R.string.bundles_month)));
            } else {
                duration.setText("");
            }
            TextView limits = (TextView) v.findViewById(R.id.bundle_limits);
            limits.setVisibility(View.VISIBLE);
            // Prepaid-issue bundles show their issue limit, prepaid-issue-date bundles show a date
            // range relative to today, and other types hide the limit.
            if (SubscriptionProduct.ProductType.PrepaidIssues.equals(bundle.productType)) {
                limits.setText("; " +  Integer.toString(bundle.issuesLimit));
            } else if (SubscriptionProduct.ProductType.PrepaidIssueDates.equals(bundle.productType)) {
                Date dateFrom = parseRelativeDate(bundle.issueDateFrom);
                Date dateTo = parseRelativeDate(bundle.issueDateTo);
                limits.setText("; " + dateFormat.format(dateFrom) + " - "
                        + dateFormat.format(dateTo));
            } else {
                limits.setVisibility(View.GONE);
            }
            // Stores the bundle on the view for code that reads the view's tag.
            v.setTag(bundle);
            // Only bundle rows are coloured, and the highlight is matched against selectedIndex as
            // a list position.
            v.setBackgroundResource(selectedIndex == position ? R.color.pressreader_main_green
                    : R.color.transparent);
        }
        return v;
    }

    // Turns an offset such as "-3d" (days) or "2m" (months) into a date relative to now.
    private static Date parseRelativeDate(String relativeDate) {
        Calendar calendar = Calendar.getInstance();
        // Any minus sign makes the offset negative, and the number is then read from index 1, so
        // the sign must be the first character.
        boolean lessThanNow = relativeDate.contains("-");
        int days = 1;
        if (lessThanNow) {
            days = -1;
        }
        // For "-3d" the sign is -1 and substring(1, 2) gives "3", so three days are subtracted
        // from now.
        if (relativeDate.endsWith("d")) {
            calendar.add(Calendar.DAY_OF_MONTH,
                    days
                            * Integer.valueOf(
                                    relativeDate.substring(days > 0 ? 0 : 1, relativeDate.indexOf("d"))).intValue());
        } else {

            // Anything not ending in d is read as months, and with no m the whole remainder is the
            // number: "2m" adds two months and "12" adds twelve. Non-numeric text throws
            // NumberFormatException.
            int end = relativeDate.indexOf("m");
            calendar.add(Calendar.MONTH,
                    days
                            * Integer.valueOf(
                                    relativeDate.substring(days > 0 ? 0 : 1, -1 == end ? relativeDate.length() : end))
                                    .intValue());
        }
        return calendar.getTime();
    }

    /**
     * A row is either a bundle or a header: each constructor sets exactly one of the two fields,
     * and getItem and getView check which one is non-null.
     */
    private final class ListItem {
        SubscriptionProduct product;
        String header;

        public ListItem(SubscriptionProduct product) {
            this.product = product;
        }

        public ListItem(String header) {
            this.header = header;
        }
    }
}
