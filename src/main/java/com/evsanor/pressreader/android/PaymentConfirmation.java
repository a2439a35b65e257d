/*
 * Runs a dialog-style activity that confirms a purchase of either a subscription plan or a single
 * issue, then shows a receipt. Intent extras pick the mode: a plan extra means a subscription,
 * otherwise a cid, date, title and price describe one issue. The summary and billing info are
 * drawn first, and the process button stays disabled until billing info with a non-blank card
 * number comes back from the BillingInfo activity. processPayment then runs the request for the
 * chosen mode, and on success showReceipt swaps in the receipt layout, reusing the summary and
 * billing formatting.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.AppLogger;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.util.ParseUtils;
import com.evsanor.pressreader.android.registration.ProductsAdapter;
import com.evsanor.pressreader.android.registration.RegistrationViewAnalyser;
import com.evsanor.pressreader.android.registration.SubscriptionPlan;

import java.util.Calendar;

import rx.Observable;
import rx.Observer;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PaymentConfirmation extends BaseActivity {
    /**
     * Set only in issue mode, when no plan extra was supplied.
     */
    private String selectedDate;
    private String selectedCid;
    private SubscriptionPlan plan;
    /**
     * Null until billing data arrives in the intent or from the BillingInfo result; it controls
     * whether payment can be processed.
     */
    private RegistrationViewAnalyser.BillingInfoUiData billingInfo;
    private Service service;
    private TextView billingInfoView;
    private View processButton;
    /**
     * Captured from the layout before any red error color is applied, so the normal color can be
     * restored once billing info is valid.
     */
    private int defaultTextColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.payment_confirmation);
        setDialogTitle(getString(R.string.confirmation));
        initToolbar((Toolbar) findViewById(R.id.toolbar));
        setupDialog();

        // A non-null plan selects subscription mode for the summary, the payment path and the
        // receipt.
        plan = getIntent().getParcelableExtra("selected_subscription");
        if(plan == null) {
            selectedCid = getIntent().getStringExtra("selected_cid");
            selectedDate = getIntent().getStringExtra("selected_date");
        }

        // Summary
        populateSummary();
        // populateSummary, just above, reads only plan, selectedDate and intent extras, so it can
        // run before these two extras are loaded.
        billingInfo = getIntent().getParcelableExtra("billing_info");
        service = getIntent().getParcelableExtra("extra_service");

        // Billing Info
        billingInfoView = (TextView) findViewById(R.id.payment_billing_info);
        // Must be read before updateBillingInfo, which may overwrite the text color with red.
        defaultTextColor = billingInfoView.getTextColors().getDefaultColor();

        updateBillingInfo();

        billingInfoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PressReaderApplication.instance.getSharedState();
                // Request code 1000 pairs with the check in onActivityResult, which also needs
                // result code 1001 before it accepts new billing data.
                startActivityForResult(
                        new Intent(PressReaderApplication.instance, BillingInfo.class)
                                .putExtra("billing_info", billingInfo),
                        1000
                );
            }
        });

        updateWindowSize();
    }

    @Override
    public final void sizeWindowToContent(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        ViewGroup billingInfo = (ViewGroup) findViewById(R.id.payment_confirmation_info);
        View container = billingInfo.getChildAt(0);

        // Content height is the first child of the info container plus the header. For example,
        // with density 2 and a 1920-pixel screen, 1500 + 100 = 1600 gives 1600 + 100 = 1700 <
        // 1920, so the height becomes 1600; a 1900 total gives 2000 > 1920, so the window wraps
        // content.
        int height = container.getHeight() + getHeaderHeight();

        params.height = metrics.heightPixels > height + metrics.density * 50
                ? height
                : ViewGroup.LayoutParams.WRAP_CONTENT;

        getWindow().setAttributes(params);
    }

    /**
     * Also called from showReceipt after the layout is replaced, so the receipt layout must
     * contain these same view ids.
     */
    private void populateSummary() {
        TextView payment_issue_label = (TextView) findViewById(R.id.payment_issue_label);
        TextView payment_issue = (TextView) findViewById(R.id.payment_issue);
        TextView payment_price_label = (TextView) findViewById(R.id.payment_price_label);
        TextView payment_price = (TextView) findViewById(R.id.payment_price);
        TextView payment_total_price = (TextView) findViewById(R.id.payment_total_price);

        if (plan != null) {
            payment_issue_label.setText(R.string.subscription_plan);
            payment_price_label.setText(R.string.payment_monthly_fee);

            // In plan mode the monthly price fills both the price and the total.
            payment_issue.setText(plan.name);
            payment_price.setText(plan.price);
            payment_total_price.setText(plan.price);
        } else {
            String title = getIntent().getStringExtra("selected_title");
            String date = ProductsAdapter.formatIsoDate(selectedDate);

            // In issue mode the labels keep their layout text, and the issue shows as the title
            // followed by the formatted date in parentheses.
            payment_issue.setText(title + " (" + date + ")");
            payment_price.setText(getIntent().getStringExtra("selected_price"));
            payment_total_price.setText(getIntent().getStringExtra("selected_price"));
        }
    }

    private void updateBillingInfo() {
        String info = getString(R.string.enter_billing_info);
        // Enabled only when billing data exists and its card number field is non-blank; null
        // billing info means the user has not entered anything yet.
        boolean enableProcessButton = billingInfo != null && !ParseUtils.isBlank(billingInfo.fields.get(R.id.payment_credit_card_number));
        if (enableProcessButton) {
            info = formatBillingInfo();
        }
        // The action text is set to the confirm label only in the enabled case, and nothing here
        // changes it back.
        if(enableProcessButton) {
            setActionButtonText(getString(R.string.btn_confirm).toUpperCase());
        }

        billingInfoView.setText(info);
        // Clears the old arrow so the freshly tinted one below replaces it.
        billingInfoView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        // Wrapping lets the support library apply tints on older platform versions.
        Drawable arrow = DrawableCompat.wrap(getResources().getDrawable(R.drawable.i_lc_arrow_right));
        // Missing billing info is shown in red with a red arrow to prompt the user to fill it in.
        if (!enableProcessButton) {
            int color = getResources().getColor(R.color.red);
            billingInfoView.setTextColor(color);

            DrawableCompat.setTintList(arrow, ColorStateList.valueOf(color));
        } else {
            billingInfoView.setTextColor(defaultTextColor);
            DrawableCompat.setTint(arrow, defaultTextColor);
            DrawableCompat.setTintList(arrow, ColorStateList.valueOf(defaultTextColor));
        }
        billingInfoView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrow, null);


        // The listener is attached again on each call, which keeps one handler on the same view.
        processButton = findViewById(R.id.billing_info_process_button);
        processButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                processPayment();
            }
        });

        if (enableProcessButton) {
            processButton.getBackground().setColorFilter(null);
        } else {
            // mutate keeps the disabled tint from spreading to other drawables that share the same
            // resource state.
            processButton.getBackground().mutate().setColorFilter(getResources().getColor(R.color.pressreader_main_green_disabled), PorterDuff.Mode.MULTIPLY);
        }
        processButton.setEnabled(enableProcessButton);
    }

    /**
     * Needs a card number of at least four characters, or substring throws. For example, type
     * "Visa" and number "4111111111111111" give "Visa ***1111" on the first line; the country goes
     * through RegistrationViewAnalyser.getFirstPart.
     */
    private String formatBillingInfo() {
        String cardNumber = billingInfo.fields.get(R.id.payment_credit_card_number);
        return billingInfo.fields.get(R.id.payment_credit_card_type) + " ***" + cardNumber.substring(cardNumber.length() - 4) + "\n" +
                billingInfo.fields.get(R.id.payment_credit_card_holder) + "\n" +
                billingInfo.fields.get(R.id.payment_credit_card_street) + "\n" +
                billingInfo.fields.get(R.id.payment_credit_card_state) + " " + RegistrationViewAnalyser.getFirstPart(billingInfo.fields.get(R.id.user_credit_card_country)) + "\n" +
                billingInfo.fields.get(R.id.payment_credit_card_zip);
    }

    @Override
    protected final void processPayment() {
        // Subscription mode updates the plan through the web service; issue mode goes through
        // OrderHelper.
        if(plan != null) {
            showProgress();

            Observable.create(new Observable.OnSubscribe() {
                @Override
                public final void call(Object o) {
                    Subscriber observer = (Subscriber)o;

                    try {
                        // Runs on the common queue's executor because of subscribeOn below; an
                        // exception is passed to the subscriber as an error.
                        WebServiceApi.updateSubscription(plan.productId);
                    } catch (Exception e) {
                        observer.onError(e);
                    }

                    observer.onCompleted();
                }
            })
                    .subscribeOn(Schedulers.from(PressReaderApplication.instance.getCommonQueue().getExecutor()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Observer() {
                        @Override
                        public final void onNext(Object o) {

                        }

                        @Override
                        public final void onCompleted() {
                            hideProgress();

                            AppLogger.instance.debug("Payment", "Subscription Updated");

                            showReceipt();
                        }

                        @Override
                        public final void onError(Throwable t) {
                            hideProgress();
                            showError(t.getMessage());
                        }
                    });

        } else {
            OrderHelper orderHelper = PressReaderApplication.instance.createReader(this);

            // The issue id joins the cid with the date minus its dashes. For example, "1234" and
            // "2015-03-07" give "123420150307".
            orderHelper.setIssue(selectedCid + selectedDate.replace("-", ""), service);

            orderHelper.setListener(new OrderHelper.CompletionListener() {
                @Override
                public final void onFinished(boolean result) {
                    // A false result does nothing here; the callbacks below handle the redirects.
                    if(result) {
                        AppLogger.instance.debug("Payment", "item purchased");

                        showReceipt();
                    }
                }
            });
            orderHelper.setCallback(new OrderHelper.OrderCallback() {
                @Override
                public final void onSuccess(GetIssuesResponse issuesResponse) {
                    // A success response opens the payment options screen, and a failure opens
                    // authorization with the response attached.
                    startActivity(PressReaderApplication.instance.getSharedState().paymentOptionsIntent(issuesResponse));
                }

                @Override
                public final void onFailure(GetIssuesResponse issuesResponse) {
                    startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(
                            false,
                            issuesResponse
                    ));
                }
            });
            orderHelper.purchaseIssue();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a BillingInfo result with code 1001 is accepted; data is then assumed to carry the
        // billing extra.
        if (requestCode == 1000 && resultCode == 1001) {
            billingInfo = (RegistrationViewAnalyser.BillingInfoUiData) data.getParcelableExtra("billing_info");
            updateBillingInfo();
            // New billing text can change the content height, so the window is resized.
            updateWindowSize();
        }
    }

    private void showReceipt() {
        // Replaces the confirmation layout, so every view lookup after this point targets the
        // receipt layout.
        setContentView(R.layout.payment_receipt);
        setDialogTitle(getString(R.string.payment_receipt));

        TextView receipt_user_info = (TextView)findViewById(R.id.receipt_user_info);
        TextView receipt_billing_info = (TextView)findViewById(R.id.receipt_billing_info);

        String now = ProductsAdapter.formatDate(Calendar.getInstance().getTime());
        // Dereferences service, so the extra_service intent extra must be present before a receipt
        // can be shown.
        receipt_user_info.setText(now + "\n" + service.displayName + "(" + service.shortName + ")");
        receipt_billing_info.setText(formatBillingInfo());
        populateSummary();

        findViewById(R.id.dialog_close).setVisibility(View.GONE);
        View doneButton =  findViewById(R.id.dialog_toolbar_done);
        // The done toolbar button is optional in the layout; both done actions report RESULT_OK
        // and close the activity.
        if(doneButton != null) {
            doneButton.setVisibility(View.VISIBLE);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        findViewById(R.id.receipt_done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });

        // Resizes the dialog to fit the receipt layout.
        updateWindowSize();
    }
}
