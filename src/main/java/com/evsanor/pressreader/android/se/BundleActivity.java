/*
 * Shows a BundleView for buying a subscription bundle, using the newspaper cid and issue date
 * taken from the intent. The view's listener turns each purchase result into a toast and finish on
 * success, or a modal error dialog otherwise. Opening the screen also sends a "cart" view event
 * with the cid and the formatted issue date.
 */
package com.evsanor.pressreader.android.se;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.SubscriptionProduct;
import com.evsanor.pressreader.android.se.analytics.AnalyticsTracker;
import com.evsanor.pressreader.android.se.view.BundleView;
import com.evsanor.pressreader.android.view.RetainedAnnotation;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

@RetainedAnnotation
public class BundleActivity extends BaseDrawerActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BundleView view = new BundleView(this);
        Bundle extras = getIntent().getExtras();
        // With no extras at all, cid is null and cutoffTime is -1. If extras exist but lack the
        // date key, getLong returns 0.
        final String cid = extras != null ? extras.getString("extra_selected_newspaper_cid") : null;
        final long cutoffTime = extras != null ? extras.getLong("extra_selected_issue_date") : -1;
        view.category = cid;
        view.cutoffTime = cutoffTime;
        setTitle(R.string.pref_subscriptions);
        setContentView(view);

        view.setBundleViewListener(new BundleView.BundleViewListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(BundleActivity.this, "Bundle purchased", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void onError() {
                showErrorDialog(getString(R.string.error_dialog_title), "Unknown Error");
            }

            @Override
            public void onPaymentRequired() {
                showErrorDialog(getString(R.string.error_dialog_title), getString(R.string.error_request_access_result_102));
            }

            @Override
            public void onPurchase(SubscriptionProduct bundle, List<Publication> missedPublications) {
                showErrorDialog(getString(R.string.error_dialog_title), "Registration required");
            }

            @Override
            public void onPromoInvalid() {
                showErrorDialog(getString(R.string.error_dialog_title), "Bundle has already been applied");
            }
        });

        // The map is an anonymous HashMap filled in its initializer, so it can hold a null cid. A
        // missing date is still formatted: in UTC, 0 gives 1970-01-01 and -1 gives 1969-12-31, and
        // the device time zone can shift either one.
        AnalyticsTracker.getInstance().trackViewEvent(new HashMap<String, String>() {{
            put("name", "cart");
            put(getString(R.string.cid), cid);
            put(getString(R.string.issuedate), new SimpleDateFormat("yyyy-MM-dd").format(cutoffTime));
        }});
    }

    /**
     * Shows a dialog with the given title and message on the UI thread.
     *
     * @param dialogTitleText   the dialog title
     * @param dialogMessageText the dialog message
     */
    protected final void showErrorDialog(final String dialogTitleText, final String dialogMessageText) {
        // Posting to the UI thread lets the BundleView callbacks call this from any thread. The
        // dialog cannot be cancelled, so only OK closes it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                new AlertDialog.Builder(BundleActivity.this)
                        .setTitle(dialogTitleText)
                        .setMessage(dialogMessageText)
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                                dialog.dismiss();
                            }
                        })
                        .show();

            }
        });
    }

}
