/*
 * Customizes the inherited order flow for issue purchases, choosing dialogs and outcomes from
 * flags in the app's AppConfig. Some overrides answer the base helper's questions: whether
 * confirmation is needed, whether ordering is blocked, whether an entitlement grants access, and
 * what confirm text to show. Others replace the base failure and error handling with app-specific
 * dialogs. Most paths that end an order report onFinished(false) to the listener when one is set,
 * using the inherited order, activity and listener state.
 */
package com.evsanor.pressreader.android.se.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.GetIssuesResponse;
import com.evsanor.pressreader.android.core.Holder;
import com.evsanor.pressreader.android.core.OrderHelper;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.Entitlement;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.se.AppConfig;
import com.evsanor.pressreader.android.se.BundleActivity;
import com.evsanor.pressreader.android.se.GApp;
import com.evsanor.pressreader.android.se.IntentFactory;
import com.evsanor.pressreader.android.se.feed.StringUtils;
import com.evsanor.pressreader.android.view.URLSpanNoUnderline;

import java.text.SimpleDateFormat;

public final class SubscriptionPrompt extends OrderHelper {

	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");

	public SubscriptionPrompt(Activity activity) {
		super(activity);
	}

	public SubscriptionPrompt(Activity activity, OrderContext orderContext) {
		super(activity, orderContext);
	}

	/**
	 * Casts the global app config to this app's AppConfig on every call, so flag checks always
	 * read the current config object.
	 */
	static AppConfig getSettings() {
		return (AppConfig) GApp.instance.getAppConfig();
	}

	@Override
	public final boolean isConfirmRequired() {
		return getSettings().bundlesSupport;
	}

	@Override
	public final boolean isOrderBlocked() {
		return getSettings().skipEndOfTrialDialog;
	}

	/**
	 * The order is ended as unsuccessful before the dialog appears, so the listener gets
	 * onFinished(false) whichever button the user picks; only the subscribe button leads anywhere
	 * further.
	 */
	@Override
	public final void onAutoPurchase() {
		processing = false;
		if (listener != null) {
			listener.onFinished(false);
		}

		new AlertDialog.Builder(activity).setMessage(GApp.instance.getString(R.string.dlg_smart_not_in_subscription)).setTitle(GApp.instance.getString(R.string.account_status)).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		}).setNegativeButton(GApp.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).setPositiveButton(GApp.instance.getString(R.string.btn_subscribe), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Picks the catalog id for the bundle screen: the regional parent when set,
				// otherwise the parent when it differs from the publication's own id, otherwise
				// the publication itself. For example, parentCid A with catalogId B and no
				// regional parent selects A.
				Publication publication = GApp.instance.getCatalogRepository().getNewspaper((Long) null, order.publicationCode);
				String selectedNewspaperCid = publication.catalogId;
				if (publication.regionalParentCid != null) {
					selectedNewspaperCid = publication.regionalParentCid;
				} else if (!publication.parentCid.equals(publication.catalogId)) {
					selectedNewspaperCid = publication.parentCid;
				}
				Intent intent = new Intent(GApp.instance.getApplicationContext(), BundleActivity.class);
				intent.putExtra("extra_selected_issue_date", order.issueDate.date.getTime());
				intent.putExtra("extra_selected_newspaper_cid", selectedNewspaperCid);
				activity.startActivity(intent);
			}
		}).show();
	}

	@Override
	public final String getConfirmText() {
		// An empty string, not null, is returned when payment confirmation is disabled.
		if (((AppConfig) GApp.instance.getAppConfig()).allowPaymentConfirmation) {
			return GApp.instance.getString(R.string.btn_confirm);
		}

		return "";
	}

	@Override
	public final boolean tryPurchase(Holder<String> accessKey) {
		// Delegates the purchase check for the current order's publication, issue date, pending
		// state and service to the web service, passing the accessKey holder through.
		return WebServiceApi.checkIssuePurchase(order.publicationCode, order.issueDate.date, order.pending, accessKey, order.service);
	}

	@Override
	public final void notifyFailure(GetIssuesResponse issues) {
		// With pianoEnabled set, a failure is reported through notifySuccess with the same
		// response instead of the base failure path.
		if (((AppConfig) GApp.instance.getAppConfig()).pianoEnabled) {
			notifySuccess(issues);
		} else {
			super.notifyFailure(issues);
		}
	}

	@Override
	public final void showPurchaseError(Throwable e, String msg, boolean closeDialog) {
		// A true closeDialog swaps the base error display for the no-valid-card dialog, so the
		// exception and message are not shown.
		if (closeDialog) {
			showNoValidCardDialog();
		} else {
			super.showPurchaseError(e, msg, closeDialog);
		}
	}

	@Override
	public final boolean isAccessible(Entitlement e) {
		// Access needs all three conditions: a copyCount other than 1, bundle support off, and a
		// service that is not of the second type. For example, copyCount 1 returns false whatever
		// the other two are.
		return e.copyCount != 1 && !getSettings().bundlesSupport && !order.service.isSecondType();
	}

	@Override
	public final void showInactiveDialog(final Holder<Boolean> hide, final Entitlement e) {
		// hide is shared by the buttons and by the cancel listener from the inherited
		// endOrderOnCancel; the Cancel and OK buttons return early once it is set.
		final DialogInterface.OnCancelListener onCancel = endOrderOnCancel(hide);
		// The renew variant appears only when expiredRedirect is on and isKiosk() is false.
		// Otherwise the plain notice appears unless the activity is already finishing, in which
		// case no dialog is shown.
		if (getSettings().expiredRedirect && !getSettings().isKiosk()) {
			new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.error_inactive_subscription)).setMessage(activity.getString(R.string.dlg_inactive_subscription_renew)).setOnCancelListener(onCancel).setPositiveButton(activity.getString(R.string.renew), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					// Dismissal and listener notification are skipped while the activity is
					// finishing, but the renewal navigation below still runs.
					hide.value = true;
					if (!activity.isFinishing()) {
						dialog.dismiss();
						processing = false;
						if (listener != null) {
							listener.onFinished(false);
						}
					}
					AppConfig settings = getSettings();

					// Prefer the web renewal page; otherwise open the in-app account update screen
					String link = settings.webUpdateSubscriptionUrl.trim();
					// The registration URL is the fallback only when the update URL is blank after
					// trimming and web registration is enabled. With no link at all, the account
					// update intent is opened with the entitlement title as the plan id.
					if (StringUtils.isEmpty(link) && settings.webRegistration) {
						link = settings.registrationUrl;
					}

					if (!link.equals("")) {
						activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(link)));
					} else {
						GApp.instance.getSharedState();
						Intent intent = IntentFactory.accountsUpdateIntent(2);
						intent.putExtra("subscription_plan_id", e.title);
						activity.startActivity(intent);
					}
				}
			}).setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (hide.value) {
						return;
					}

					hide.value = true;
					if (!activity.isFinishing()) {
						dialog.dismiss();
						processing = false;
						if (listener != null) {
							listener.onFinished(false);
						}
					}
				}
			}).show();
		} else if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity).setTitle(GApp.instance.getString(R.string.error_inactive_subscription)).setMessage(GApp.instance.getString(R.string.dlg_inactive_subscription)).setOnCancelListener(onCancel).setPositiveButton(GApp.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int which) {
					if (hide.value) {
						return;
					}

					hide.value = true;
					if (!activity.isFinishing()) {
						dialog.dismiss();
						processing = false;
						if (listener != null) {
							listener.onFinished(false);
						}
					}
				}
			}).show();
		}
	}

	/**
	 * Both variants build their dialog inside runOnUiThread, because Android dialogs must be
	 * created on the main thread, so this may be reached from a background thread. Only the second
	 * variant notifies the listener, and only from its OK button.
	 */
	private void showNoValidCardDialog() {
		if (((AppConfig) GApp.instance.getAppConfig()).enableUpdateSubscription) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					new AlertDialog.Builder(activity).setMessage(GApp.instance.getString(R.string.dlg_no_valid_cc_info)).setCancelable(true).setPositiveButton(GApp.instance.getString(R.string.payment_update_btn), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							GApp.instance.getSharedState();
							// The plan id is empty here, unlike the inactive-subscription path,
							// which passes the entitlement title.
							Intent intent = IntentFactory.accountsUpdateIntent(1);
							intent.putExtra("subscription_plan_id", "");
							activity.startActivity(intent);
						}
					}).setNegativeButton(GApp.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
				}
			});
		} else {
			activity.runOnUiThread(new Runnable() {
				@Override
				public final void run() {
					// The HTML message becomes a Spannable with link underlines stripped. The
					// movement method is set on the message view after show(), since that view
					// exists only once the dialog is shown, and it lets the links respond to taps.
					TextView msgTextView = (TextView) new AlertDialog.Builder(activity).setTitle(PressReaderApplication.instance.getString(R.string.error_dialog_title)).setMessage(URLSpanNoUnderline.stripUnderlines((Spannable) Html.fromHtml(GApp.instance.getString(R.string.dlg_no_valid_cc_info_no_update)))).setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (listener != null) {
								listener.onFinished(false);
							}
						}
					}).show().findViewById(android.R.id.message);
					msgTextView.setMovementMethod(LinkMovementMethod.getInstance());
				}
			});
		}
	}

	@Override
	public final void showError(String msg, boolean closeDialog) {
		if (closeDialog) {
			showNoValidCardDialog();
		} else {
			super.showError(msg, closeDialog);
		}
	}
}
