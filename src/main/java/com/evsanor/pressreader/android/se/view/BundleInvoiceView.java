/*
 * Shows a purchase receipt for a bundle. setupInvoice fills the current user, bundle summary,
 * selected titles and prices, setLoading swaps the receipt for a progress view, and the confirm
 * button passes the stored bundle and selections to the registered listener. On each layout the
 * receipt switches between its natural height and filling the remaining space when its content is
 * too tall. That relayout is posted through the Handler from setupInvoice, so setupInvoice must
 * run before the button is clicked or a relayout is needed.
 */
package com.evsanor.pressreader.android.se.view;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SimpleTitledItem;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.core.catalog.TitledItem;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.se.GApp;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

public class BundleInvoiceView extends LinearLayout {
    /**
     * 35 density-independent pixels converted to pixels (70 px at density 2.0). It is reserved in
     * the height check in onLayout.
     */
    private final float sectionSpacing = DisplayUtils.density * 35.0F;

    ScrollView receiptView;
    View progressView;
    View confirmButton;
    private View dividerView;
    private View itemsLabelView;
    private TextView currentUserView;
    private TextView subtotalView;
    private TextView discountView;
    private PurchaseConfirmListener purchaseListener;
    private SubscriptionProduct bundle;
    private List<Publication> selectedItems;
    private Handler handler;
    /**
     * getContext() works in this initializer because field initializers run after the superclass
     * constructor has stored the context.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.date_format_1), Locale.getDefault());

    public BundleInvoiceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews();
    }

    public BundleInvoiceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public BundleInvoiceView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflates with the application context rather than this view's context, attaching the
        // layout's children to this view.
        LayoutInflater.from(GApp.instance.getApplicationContext()).inflate(R.layout.bundle_invoice_view, this);

        receiptView = (ScrollView)findViewById(R.id.receipt);
        progressView = findViewById(R.id.progress);
        dividerView = findViewById(R.id.divider);
        itemsLabelView = findViewById(R.id.items_label);
        confirmButton = findViewById(R.id.invoice_confirm_button);
        currentUserView = (TextView)findViewById(R.id.current_user);
        subtotalView = (TextView)findViewById(R.id.price_subtotal);
        discountView = (TextView)findViewById(R.id.price_discount);

        // Passes the bundle and selection stored by the most recent setupInvoice call.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
            	purchaseListener.onPurchaseConfirm(bundle, selectedItems);
            }
        });
    }

    public void setOnPurchaseConfirmListener(PurchaseConfirmListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void setupInvoice(TitledItem bundleItem, SubscriptionProduct bundleProduct, List<Publication> selectedItems, Handler handler) {
        setVisibility(VISIBLE);
        this.handler = handler;
        this.bundle = bundleProduct;
        this.selectedItems = selectedItems;

        Service service = ServiceRegistry.getDefault();
        // The user row is shown only for services where isFirstType() is true, but its text is set
        // either way.
        currentUserView.setVisibility(service.isFirstType() ? VISIBLE : GONE);
        currentUserView.setText(service.getDisplayName());
        receiptView.setVisibility(VISIBLE);
        confirmButton.setVisibility(VISIBLE);
        progressView.setVisibility(GONE);

        ((TextView)findViewById(R.id.bundle_info)).setText(Html.fromHtml(GApp.instance.getResources().getString(R.string.purchase_bundle_summary, bundleProduct.productName)));

        // Each title is followed by a newline, so publications "A" and "B" give "A\nB\n". Prepaid
        // issue-date bundles append each latest date in parentheses.
        String titles = "";
        for (Publication p : selectedItems) {
            String title = p.title;
            if (bundleProduct.isPrepaidIssueDateList())
                title += " (" + dateFormat.format(p.latestDate) + ")";
            titles += title + "\n";
        }

        ((TextView)findViewById(R.id.selected_titles)).setText(titles);

        Resources res = GApp.instance.getResources();
        String suffix = " ";
        // Uses a label from currencyLabels when one exists, otherwise the raw currency value, e.g.
        // an unmapped "USD" gives the suffix " USD".
        suffix += SubscriptionProduct.currencyLabels.containsKey(bundleProduct.currency) ? SubscriptionProduct.currencyLabels.get(bundleProduct.currency) : bundleProduct.currency;

        dividerView.setVisibility(bundleProduct.flexible ? VISIBLE : GONE);

        // Flexible bundles need bundleItem to be a SimpleTitledItem, and the cast throws
        // otherwise. Its code, extra and detail fields supply the subtotal, discount and total.
        if (bundleProduct.flexible) {
            SimpleTitledItem item = (SimpleTitledItem)bundleItem;
            subtotalView.setText(res.getString(R.string.bundles_subtotal) + " : " + item.code + suffix);
            discountView.setText(res.getString(R.string.bundles_discount) + " : " + item.extra + suffix);
            ((TextView)findViewById(R.id.price_total)).setText(res.getString(R.string.bundles_total) + " : " + item.detail + suffix);
        } else {
            ((TextView)findViewById(R.id.price_total)).setText(res.getString(R.string.bundles_total) + " : " + bundleItem.getDetail() + suffix);
        }

        subtotalView.setVisibility(bundleProduct.flexible ? VISIBLE : GONE);
        discountView.setVisibility(bundleProduct.flexible ? VISIBLE : GONE);
    }

    /**
     * Hides the receipt and confirm button behind the progress view. setupInvoice restores them.
     */
    public void setLoading() {
        setVisibility(VISIBLE);
        receiptView.setVisibility(GONE);
        confirmButton.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // let the receipt take the remaining space only when its content does not fit
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)receiptView.getLayoutParams();
        // Example: height 1000, padding 20 and 20, a 50-px label, 70-px spacing and margins of 10
        // and 10 leave 820 px.
        int availableHeight = (int)(getHeight() - getPaddingTop() - getPaddingBottom() - itemsLabelView.getHeight() - (sectionSpacing + params.topMargin + params.bottomMargin));
        // Compares the scroll view's single child height plus its own padding against that space.
        boolean smallSpace = (receiptView.getPaddingTop() + receiptView.getPaddingBottom() + receiptView.getChildAt(0).getHeight()) > availableHeight;

        float weight = params.weight;
        // Changes the params only when the state flips, so repeated layouts do not keep queueing
        // relayouts. Weight 1 with height 0 makes the receipt fill the remaining space and scroll.
        if (smallSpace && weight == 0) {
            params.weight = 1;
            params.height = 0;
            postLayout();
        } else if (!smallSpace && weight == 1) {
            params.weight = 0;
            params.height = LayoutParams.WRAP_CONTENT;
            postLayout();
        }
    }

    /**
     * Does nothing until setupInvoice has supplied a handler. Posting moves requestLayout out of
     * the current onLayout pass.
     */
    private void postLayout() {
        if (handler != null) handler.post(layoutRunnable);
    }

    private Runnable layoutRunnable = new Runnable() {
        @Override
        public final void run() {
            receiptView.requestLayout();
        }
    };

    /**
     * Receives the bundle product and the publications chosen for it when the invoice is
     * confirmed.
     */
    public interface PurchaseConfirmListener {
        void onPurchaseConfirm(SubscriptionProduct bundle, List<Publication> selectedItems);
    }
}
