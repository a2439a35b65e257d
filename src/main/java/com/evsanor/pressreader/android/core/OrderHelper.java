/*
 * Drives the ordering of one newspaper issue from an Activity. fetchIssue or loadIssue picks a
 * service if needed and fetches its subscription status off the main thread. handleAvailability
 * turns that status into an error, trial or inactive dialog, or goes on to requestIssues.
 * handleOrderResponse then branches on the server's result codes to open payment options, confirm
 * and run purchaseIssue, show a command alert, or show an error. The shared OrderContext carries
 * the issue, the chosen service and the entitlement between these steps, so the issue must be set
 * through a constructor's context, setIssue or setIssueDate before ordering, while the processing
 * flag keeps a second order from starting until an ending path clears it. Public non-final methods
 * such as isOrderBlocked, isConfirmRequired, onAutoPurchase, tryPurchase and showPurchaseError can
 * be overridden by subclasses.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.SparseArray;
import android.widget.TextView;

import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.IssueInfo;
import com.evsanor.pressreader.android.core.catalog.Publication;
import com.evsanor.pressreader.android.core.catalog.db.NewspaperDao;
import com.evsanor.pressreader.android.core.config.AppConfig;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.iap.BillingManager;
import com.evsanor.pressreader.android.registration.NotValidCCException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class OrderHelper {
	/**
	 * Holds the issue, service and entitlement for the order; the reference is final, but
	 * setIssue, setIssueDate and selectService rewrite its fields.
	 */
	protected final OrderContext order;
	/**
	 * Optional; when set, its current purchase is sent with the getIssues request, otherwise null
	 * is sent.
	 */
	protected BillingManager billing;
	/**
	 * Set true by fetchIssue and cleared by the paths that end an order; while true, fetchIssue
	 * returns at once, and handleOrderResponse shows its closing error dialog only once it is
	 * false.
	 */
	protected boolean processing;
	protected CompletionListener listener;
	protected OrderCallback callback;
	protected Activity activity;

	/**
	 * Uses the caller's OrderContext as is, so an already chosen service or issue carries over
	 * into this order.
	 */
	public OrderHelper(Activity activity, OrderContext order) {
		this.activity = activity;
		this.order = order;
	}
	
	/**
	 * Starts with an empty OrderContext, so an issue must be set before fetchIssue or
	 * requestIssues reads the issue date.
	 */
	public OrderHelper(Activity activity) {
		this.activity = activity;
		this.order = new OrderContext();
	}
	
	public final void setBilling(BillingManager billing) {
		this.billing = billing;
	}

	/**
	 * Reads the first four characters as the publication code and the next eight as a yyyyMMdd
	 * date; characters after the twelfth are ignored, and an id shorter than twelve characters
	 * makes substring throw StringIndexOutOfBoundsException. Setting the service here lets
	 * fetchIssue skip service selection.
	 */
	public final void setIssue(String issueId, Service service) {
    	String cid = issueId.substring(0, 4);
    	Date date;
    	try {
    		date = new SimpleDateFormat("yyyyMMdd", Locale.US).parse(issueId.substring(4, 12));
    	}
    	catch (ParseException e) {
    		// The checked ParseException becomes an unchecked error, so callers need no throws
    		// clause for a malformed date part.
    		throw new IllegalArgumentException("Invalid issue format");
    	}
    	
    	order.publicationCode = cid;
    	order.issueDate = new IssueInfo(date);
    	order.service = service;
	}
	
	/**
	 * Clears the service, so a later fetchIssue with a publication runs service selection again.
	 */
	public final void setIssueDate(String cid, Date issueDate) {
    	order.publicationCode = cid;
    	order.issueDate = new IssueInfo(issueDate);
    	order.service = null;
	}

	public final void setListener(CompletionListener listener) {
		this.listener = listener;
	}
	
	public final void setCallback(OrderCallback callback) {
		this.callback = callback;
	}

	/**
	 * Passes no publication, so the order keeps whatever service is already set; if that is null,
	 * handleAvailability ends in the server error dialog.
	 */
	public final void loadIssue() {
		fetchIssue(null);
	}

	public final void fetchIssue(final Publication publication) {
        // Only one order runs at a time, and nothing starts for an Activity that is closing.
        if (processing || activity.isFinishing()) {
        	return;
        }

        processing = true;

		PressReaderApplication.instance.getWidgetHelper();
		final ProgressDialog progressDialog = UiHelper.showProgress(activity, PressReaderApplication.instance.getText(R.string.dlg_processing));
		
		// The status lookup and any service selection do network and database work, so they run on
		// the thread pool; onPostExecute returns to the UI thread for the dialogs.
		new AsyncTask<Void, Void, Entitlement>() {
			@Override
			protected Entitlement doInBackground(Void... arg0) {
				if (order.service == null && publication != null) {
					// A publication with exactly one service passes it as the candidate tried
					// first; with none or several, null is passed and the first pass of
					// selectService matches nothing. The list and array are throwaway outputs
					// here, and only order.service and order.availability are kept.
					selectService(publication, publication.getServices().size() == 1 ? publication.getServices().get(0) : null, new ArrayList<Service>(), new SparseArray<Entitlement>(), order);
				}

				// order.service can still be null here when selection found no usable service.
				return WebServiceApi.getSubscriptionStatus(order.service);
			}
			
			@Override
			protected void onPostExecute(Entitlement entitlement) {
				// Dismissing can throw when the Activity's window is gone, so any failure is only
				// logged before the result is handled.
				try {
			        if (!activity.isFinishing()) {
			        	progressDialog.dismiss();
			        }
			    } 
			    catch (Throwable ex) {
			    	ex.printStackTrace();
			    }
				// The hotzone status is read on the UI thread at this moment, and it decides
				// whether the trial alert is shown.
				handleAvailability(entitlement, PressReaderApplication.instance.getResourceCache().status);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Checks run in this order: no status or no service gives a retry or cancel error dialog; a
	 * trial gives an account-status alert whose confirm goes on to requestIssues; an accessible
	 * but inactive subscription ends in the inactive dialog; anything else goes straight to
	 * requestIssues. A free publication skips both the trial and the inactive dialogs.
	 */
	protected final void handleAvailability(Entitlement entitlement, HotzoneController.Status hotzoneStatus) {
		boolean isFree = false;
		if (order != null && order.service != null) {
			// The catalog row for this service and publication decides isFree, and a missing row
			// counts as not free.
			Publication issue = PressReaderApplication.instance.getCatalogRepository().getNewspaper(order.service.rowId, order.publicationCode);
			isFree = issue != null && issue.free;
		}

		// One flag shared by the dialog's cancel listener and its buttons, so the order ends or
		// continues at most once even if back and a button both fire.
		final Holder<Boolean> cancelled = new Holder<Boolean>(false);
		
		if (entitlement == null || order.service == null) {
		    if (!activity.isFinishing()) {
	            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error_dialog_title)
                    .setMessage(R.string.error_contacting_server)
                    .setOnCancelListener(endOrderOnCancel(cancelled))
                    .setPositiveButton(R.string.btn_retry, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                                processing = false;
                                // Retry keeps the current order.service and does not rerun service
                                // selection, because loadIssue passes no publication.
                                loadIssue();
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                                processing = false;
                                if (listener != null) {
                                    listener.onFinished(false);
                                }
                            }
                        }
                    })
                    .show();
		    }
	        return;
		}
		
		// All six conditions must hold: pages left, an active subscription, hasValidIssue false,
		// no active hotzone, showTrialAlert enabled in the app config, and a publication that is
		// not free. For example, a pageCount of 0 never shows the trial alert.
		boolean trialSubscription = entitlement.pageCount > 0 && entitlement.active && !entitlement.hasValidIssue() && hotzoneStatus != HotzoneController.Status.Active && PressReaderApplication.instance.getAppConfig().showTrialAlert && !isFree;
		
		if(trialSubscription) {
		    // Labels and values are separated by tabs, and the remaining page count, formatted
		    // through remaining_credits_format, goes in a second block after a blank line.
		    String text = PressReaderApplication.instance.getString(R.string.subscription_plan) + "\t\t" + PressReaderApplication.instance.getString(R.string.trial_subscription);
            text += "\n\n" + PressReaderApplication.instance.getString(R.string.remaining_credits) + "\t\t"
                    + PressReaderApplication.instance.getString(R.string.remaining_credits_format, entitlement.pageCount);
            
            if (!activity.isFinishing()) {
                new AlertDialog.Builder(activity)
                    .setTitle(PressReaderApplication.instance.getString(R.string.account_status))
                    .setMessage(text)
                    .setCancelable(true)
                    .setOnCancelListener(endOrderOnCancel(cancelled))
                    .setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            // Confirming continues the order, and processing stays set until the
                            // getIssues response is handled.
                            requestIssues();
                        }
                    })
                    .setNegativeButton(PressReaderApplication.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            processing = false;
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                        }
                    })
                    .show();
            }
            return;
		}

		// isAccessible is false only for a copyCount of exactly 1, so such entitlements skip the
		// inactive dialog even when they are not active.
		if (isAccessible(entitlement) && !entitlement.active && !isFree) {
			showInactiveDialog(cancelled, entitlement);
			return;
		}
		
		requestIssues();
	}
	
	/**
	 * Shows an account-status dialog with a single OK button. OK and back both end the order with
	 * onFinished(false), and the shared cancelled flag lets only the first of them act. Nothing is
	 * shown for a closing Activity.
	 */
	public void showInactiveDialog(final Holder<Boolean> cancelled, final Entitlement entitlement) {
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity)
				.setTitle(PressReaderApplication.instance.getString(R.string.account_status))
				.setMessage(PressReaderApplication.instance.getString(R.string.dlg_inactive_subscription))
				.setOnCancelListener(endOrderOnCancel(cancelled))
				.setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (cancelled.value) return;
                        cancelled.value = true;
                        if (!activity.isFinishing()) {
                            dialog.dismiss();
                            processing = false;
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                        }
					}
				})
				.show();
		}
	}
	
	/**
	 * Renders the message as HTML, and after show gives the message view LinkMovementMethod so
	 * links in it can be tapped; the view exists only once the dialog is shown. OK dismisses the
	 * dialog and notifies the listener with false.
	 */
	public void showError(String message, boolean isCommand) {
	    AlertDialog errorDialog = new AlertDialog.Builder(activity)
            .setTitle(PressReaderApplication.instance.getString(R.string.error_dialog_title))
            .setMessage(Html.fromHtml(message))
            .setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if (listener != null) {
                        listener.onFinished(false);
                    }
                }
            })
            .show();
	    ((TextView)errorDialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/**
	 * Asks the server for the issue in the background. A result of 0 refreshes My Library for the
	 * service; any other result gets an issue-title property from the catalog, empty when no row
	 * exists. A ResponseException is kept for handleOrderResponse, while any other exception
	 * yields a null response with no exception.
	 */
	protected final void requestIssues() {
		PressReaderApplication.instance.getWidgetHelper();
		final ProgressDialog progressDialog =  UiHelper.showProgress(activity, PressReaderApplication.instance.getText(R.string.dlg_processing));
		new AsyncTask<Void, Void, GetIssuesResponse>() {
			// Written on the background thread and read in onPostExecute; AsyncTask runs
			// doInBackground to completion before onPostExecute, so no extra synchronization is
			// used.
			private HttpRequestHelper.ResponseException exception;

            @Override
            protected GetIssuesResponse doInBackground(Void... params) {
            	return doRequest();
            }
            
            @Override
            protected void onPostExecute(GetIssuesResponse response) {
                try {
                    if (!activity.isFinishing()) {
                    	progressDialog.dismiss();
                    }
                } 
                catch (Exception ex) {
                	ex.printStackTrace();
                }

                // The response is dropped for a closing Activity, since every branch of
                // handleOrderResponse may show a dialog or start an Activity.
                if (!activity.isFinishing()) {
                	handleOrderResponse(response, exception);
                }
            }

            private GetIssuesResponse doRequest() {
            	GetIssuesResponse response = null;
                try {
                    // The issue date, the pending flag and the service come from the OrderContext,
                    // along with the billing purchase when billing is set.
                    response = WebServiceApi.getIssues(order.publicationCode, order.issueDate.date, order.pending, order.service, billing != null ? billing.getPurchase() : null);
					// A missing result property does not throw here; it takes the else branch.
					if ("0".equals(response.properties.get("result"))) {
						PressReaderApplication.instance.getMyLibrary().refresh(order.service);
					} else {
                        Publication newspaper = PressReaderApplication.instance.getCatalogRepository().getNewspaper(Long.valueOf(order.service.rowId), order.publicationCode);
						response.properties.put("issue-title", newspaper != null ? newspaper.title : "");
					}
                    return response;
                }
                catch (HttpRequestHelper.ResponseException e) {
                    exception = e;
                }
                catch (Exception e) {
                	e.printStackTrace();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Skips confirmation when there is no service or the service isSecondType, and goes straight
	 * to handleAccessResult. The dialog is not cancelable, so only its two buttons end it, and
	 * confirming hands off to purchaseIssue, which clears processing when it completes.
	 */
	private void confirmPurchase(String message, final GetIssuesResponse response) {
		if (order.service == null || order.service.isSecondType()) {
            handleAccessResult(response);
            return;
		}
		
		final Holder<Boolean> cancelled = new Holder<Boolean>(false);
		if (!activity.isFinishing()) {
			new AlertDialog.Builder(activity)
	            .setTitle(PressReaderApplication.instance.getString(R.string.confirmation))
	            .setMessage(message)
	            .setCancelable(false)
	            .setPositiveButton(getConfirmText(), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (cancelled.value) return;
	                    if (!activity.isFinishing()) {
	                        cancelled.value = true;
	                        dialog.dismiss();
	                        purchaseIssue();
	                    }
	                }
	            })
	            .setNegativeButton(PressReaderApplication.instance.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    if (cancelled.value) return;
	                    if (!activity.isFinishing()) {
	                        cancelled.value = true;
	                        dialog.dismiss();
	                        processing = false;
	    					if (listener != null) {
	    						listener.onFinished(false);
	    					}
	                    }
	                }
	            })
	            .show();
		}
	}

	/**
	 * Label for the confirm button in confirmPurchase; public and non-final, so a subclass can
	 * override it.
	 */
	public String getConfirmText() {
	    return PressReaderApplication.instance.getString(R.string.btn_confirm);
	}

	/**
	 * Handles a response that needs payment or account access. An isOrderBlocked override
	 * short-circuits to onFinished(false) plus callback.onSuccess. A primary edition without
	 * in-app purchase shows an account-status dialog whose buttons depend on the config, and every
	 * other case ends the order and opens payment options for the response.
	 */
	private void handleAccessResult(final GetIssuesResponse response) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        
        // isOrderBlocked returns false unless a subclass overrides it; when true, both the
        // listener and the callback are told here and no dialog appears.
        if (isOrderBlocked()) {
        	if (listener != null) {
        		listener.onFinished(false);
        	}
        	
        	if (callback != null) {
        		callback.onSuccess(response);
        	}
        	
        	return;
        }

		final PressReaderApplication app = PressReaderApplication.instance;
        if (app.getAppConfig().isPrimaryEdition() && !app.getAppConfig().isIapAllowed) {
            final Holder<Boolean> cancelled = new Holder<Boolean>(false);
            String info = app.getString(R.string.authorization_text, PressReaderApplication.instance.getAppConfig().getVisibleServiceName());
            SpannableString s = new SpannableString(info);
            Linkify.addLinks(s, Linkify.ALL);
            // Newlines become <br> because Html.fromHtml folds plain newlines into spaces.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(app.getString(R.string.account_status))
                    .setMessage(Html.fromHtml(s.toString().replace("\n", "<br>")))
                    .setCancelable(true)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            processing = false;
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                        }
                    });

            // With account sign-in, Sign in leads to notifySuccess when app payment is allowed, or
            // else an OK ends the order, and outside kiosk mode Sign up leads to notifyFailure.
            // Without sign-in, the dialog offers install-full-version plus Cancel, or Cancel alone
            // when install suggestions are disabled.
            if (app.getAppConfig().allowsAccountSignIn()) {
                if (PressReaderApplication.instance.getAppConfig().allowAppPayment) {
                    builder.setPositiveButton(R.string.sing_in, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (cancelled.value) return;
                                cancelled.value = true;
                                dialog.dismiss();
                                processing = false;
                                // notifySuccess calls the listener with false before the callback,
                                // so the listener never sees true on this path.
                                notifySuccess(response);
                            }
                        });
                }
                else {
                    builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            processing = false;
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                        }
                    });
                }

                if (!app.getAppConfig().isKiosk()) {
                    builder.setNegativeButton(R.string.sign_up, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            processing = false;
                            notifyFailure(response);
                        }
                    });
                }
            }
            else if (!app.getAppConfig().disableSuggestInstall) {
                builder
                    .setPositiveButton(R.string.install_fullversion, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!activity.isFinishing()) {
                                dialog.dismiss();
                                processing = false;
                                // The link comes from the install_fullversion_link string resource
                                // and opens in whatever handles ACTION_VIEW for it.
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(activity.getString(R.string.install_fullversion_link)));
                                activity.startActivity(browseIntent);
                            }
                        }
                    })
                    .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (cancelled.value) return;
                            cancelled.value = true;
                            dialog.dismiss();
                            processing = false;
                            if (listener != null) {
                                listener.onFinished(false);
                            }
                        }
                    });
            }
            else {
                builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cancelled.value) return;
                        cancelled.value = true;
                        dialog.dismiss();
                        processing = false;
                        if (listener != null) {
                            listener.onFinished(false);
                        }
                    }
                });
            }

            // The message view can be found only after show, because the dialog builds its views
            // then; the movement method makes the message's links tappable.
            if (!activity.isFinishing()) {
                AlertDialog ad = builder.show();
                ((TextView)ad.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
        else {
            // Ends the order before starting payment options, so the listener hears
            // onFinished(false) before the new Activity opens.
            processing = false;
            if (listener != null) {
                listener.onFinished(false);
            }
            app.getSharedState();
            activity.startActivity(IntentFactory.paymentOptionsIntent(response));
        }
	}
	
	/**
	 * Calls the listener first, always with false, then the callback; each call is skipped when
	 * that receiver is null.
	 */
	protected final void notifySuccess(final GetIssuesResponse response) {
		if (listener != null) {
			listener.onFinished(false);
		}
		if (callback != null) {
			callback.onSuccess(response);
		}
	}
	
	/**
	 * Back on one of the order's dialogs ends the order once, as its buttons do: processing is
	 * cleared and the listener is told that the order did not go through.
	 */
	protected final DialogInterface.OnCancelListener endOrderOnCancel(final Holder<Boolean> done) {
		return new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (done.value) return;
				done.value = true;
				processing = false;
				if (listener != null) {
					listener.onFinished(false);
				}
			}
		};
	}

	/**
	 * Same order as notifySuccess, but reports to onFailure; it is public and can be overridden.
	 */
	public void notifyFailure(final GetIssuesResponse response) {
        if (listener != null) {
            listener.onFinished(false);
        }
        if (callback != null) {
        	callback.onFailure(response);
        }
	}
	
	/**
	 * Runs the purchase check in the background behind a progress dialog. holder starts with the
	 * generic cannot-process message and tryPurchase may replace it; a NotValidCCException sets
	 * ccInvalid, and any other throwable is logged. On completion processing is cleared, a false
	 * result shows an error dialog, and the listener gets the result as its tryAgain argument.
	 */
	public final void purchaseIssue() {
		new AsyncTask<Void, Void, Boolean>() {
			private ProgressDialog dialog;
			private final Holder<String> holder = new Holder<String>(PressReaderApplication.instance.getString(R.string.error_cannot_process_purchase));
			private Throwable error;
			private boolean ccInvalid;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// A true result also refreshes My Library for the service before returning.
					boolean result  = tryPurchase(holder);
					if (result) {
						PressReaderApplication.instance.getMyLibrary().refresh(order.service);
					}
					return result;
				}
				catch (NotValidCCException e) {
				    ccInvalid = true;
					error = e;
				}
				catch(Throwable e) {
					e.printStackTrace();
					error = e;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
                // Cleared first, so the order ends even when the Activity is closing and no dialog
                // or listener call follows.
                processing = false;

				// Dismissing a dialog whose window is already detached can throw
				// IllegalArgumentException, which is ignored.
				try {
					if (activity != null && !activity.isFinishing()) {
						dialog.dismiss();
					}
				} 
				catch (IllegalArgumentException e) {
					//ignore
				}
				
				if (!result && activity != null && !activity.isFinishing()) {
					showPurchaseError(error, holder.value, ccInvalid);
				}
				
				if (listener != null && activity != null && !activity.isFinishing()) {
                    listener.onFinished(result);
                }
			}

			@Override
			protected void onPreExecute() {
				PressReaderApplication.instance.getWidgetHelper();
				dialog = UiHelper.showProgress(activity, PressReaderApplication.instance.getText(R.string.dlg_processing));
				dialog.show();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Delegates to WebServiceApi with the order's code, date, pending flag and service, and holder
	 * can carry a server message back. It is public and non-final, so a subclass can purchase
	 * another way.
	 */
	public boolean tryPurchase(Holder<String> holder) {
		return WebServiceApi.checkIssuePurchaseQuietly(order.publicationCode, order.issueDate.date, order.pending, holder, order.service);
	}

	/**
	 * With no throwable, the holder's message is shown. Any throwable, including the invalid-card
	 * exception, shows the generic retry message instead.
	 */
	public void showPurchaseError(Throwable error, String message, boolean ccInvalid) {
		if (error == null) {
			new AlertDialog.Builder(activity)
	        .setTitle(R.string.error_dialog_title)
	        .setMessage(message)
	        .setPositiveButton(R.string.btn_ok, null)
	        .show();
			return;
		}
		
		new AlertDialog.Builder(activity)
        .setTitle(R.string.error_dialog_title)
        .setMessage(R.string.error_contacting_server_retry)
        .setPositiveButton(R.string.btn_ok, null)
        .show();
	}

	/**
	 * Turns the getIssues result into the next step, keyed on the result property: 10 goes to
	 * payment or to purchase confirmation, 3 to payment options when a price is present, -1 with
	 * request-access-result 1 to the inactive dialog, 7 to a message per request-access-result or
	 * to an archived-issue confirmation, and any other value to a pending Alert command. Paths
	 * that neither return nor hand off fall through with a message for showError.
	 */
	protected final void handleOrderResponse(final GetIssuesResponse response, HttpRequestHelper.ResponseException exception) {
		Service newService = order.service;
		// When app payment is off and the service is not isSecondType, a 10 result is rewritten as
		// 7 with request-access-result 401. Traced: 401 is not null, 102, 202 or 103, so the last
		// 7 branch logs it and sets the error_request_access_result_401 message, which showError
		// then displays.
		if (!PressReaderApplication.instance.getAppConfig().allowAppPayment && newService != null && !newService.isSecondType() && response != null && "10".equals(response.properties.get("result"))) {
			response.properties.put("result", "7");
			response.properties.put("request-access-result", "401");
		}
		
		HashMap<String, String> issueData = response == null ? null : response.properties;
		String message = PressReaderApplication.instance.getString(R.string.error_ordering_issue);
		boolean isCommand = false;
		AppConfig appConfig = PressReaderApplication.instance.getAppConfig();

		// A ResponseException with no response supplies its own message for the error dialog.
		if (issueData == null && exception != null) {
			message = exception.getMessage();
			processing = false;
		}
		else if (issueData == null || issueData.get("result") == null) {
			AppLogger.instance.error("OrderHelper", "Unable to retrieve issue " + order.publicationCode + " " + order.issueDate, null);
            processing = false;
		} 
		else if (issueData.get("result").equals("10")) {
			if (newService == null || newService.isSecondType()) {
				handleAccessResult(response);
				return;
			}

			// On a primary edition, an isConfirmRequired override takes over through
			// onAutoPurchase; otherwise the user confirms the price taken from price-formatted.
			if (appConfig.isPrimaryEdition()) {
				if(isConfirmRequired()) {
					onAutoPurchase();
					return;
				}
				
				confirmPurchase(String.format(PressReaderApplication.instance.getString(R.string.dlg_confirm_issue_purchase), issueData.get("price-formatted")), response);
				return;
			}
			
			// Other editions attach the availability code, or an empty string when no entitlement
			// was chosen, before opening payment options.
			response.extra = order.availability != null ? order.availability.code : "";
			
			if (listener != null) {
				listener.onFinished(false);
			}
			
			processing = false;
			PressReaderApplication.instance.getSharedState();
			activity.startActivity(IntentFactory.paymentOptionsIntent(response));
			return;
		} 
		else if (issueData.get("result").equals("3")) {
		    // The same isConfirmRequired hook as for result 10.
		    if(isConfirmRequired()) {
                onAutoPurchase();
                return;
            }
		    
			// With a price present, payment options open; without one, the order ends with the
			// generic error.
			if (issueData.get("price") != null) {
				processing = false;

				if (listener != null) {
					listener.onFinished(false);
				}
				
				PressReaderApplication.instance.getSharedState();
				activity.startActivity(IntentFactory.paymentOptionsIntent(response));
				return;
			}
			processing = false;
		} 
		else if (issueData.get("result").equals("-1") && "1".equals(issueData.get("request-access-result"))) {
		    // OK and back both end the order with onFinished(false), and the closing error dialog
		    // is skipped because this branch returns.
		    new AlertDialog.Builder(activity)
                .setTitle(PressReaderApplication.instance.getString(R.string.account_status))
                .setMessage(PressReaderApplication.instance.getString(R.string.error_inactive_subscription))
                .setCancelable(true)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        processing = false;
                        if (listener != null) {
                            listener.onFinished(false);
                        }
                    }
                })
                .setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        processing = false;
                        if (listener != null) {
                            listener.onFinished(false);
                        }
                    }
                })
                .show();
            return;
		} 
		else if (issueData.get("result").equals("7")) {
			// isSecondType services skip the request-access codes and go to handleAccessResult.
			if (order.service.isSecondType()) {
				handleAccessResult(response);
				return;
			}
			
			String requestAccessResult = issueData.get("request-access-result");
			
			// A missing request-access-result is logged; only with isConfirmRequired and a
			// SubscriptionNotValid description does it reach onAutoPurchase, and otherwise the
			// generic error shows.
			if (requestAccessResult == null) {
				AppLogger.instance.error("OrderHelper", "Unable to get request-access-result for " +
						order.publicationCode + " " + order.issueDate, null);
				processing = false;
				
				String resultDescription = issueData.get("result-description");
				if (isConfirmRequired() && resultDescription.equals("SubscriptionNotValid")) {
                    onAutoPurchase();
                    return;
                }
			}
			else if (requestAccessResult.equals("102")) {
				message = PressReaderApplication.instance.getString(R.string.error_request_access_result_102);
				isCommand = true;
				processing = false;
			}
			else if (requestAccessResult.equals("202") && isConfirmRequired()) {
			    onAutoPurchase();
			    return;
			}
			else if (requestAccessResult.equals("103")) {
				// An archived-issue purchase needs a price. price-formatted is preferred;
				// otherwise the raw price is formatted to two decimals in the default locale, so
				// 4.5 becomes 4.50 in an English locale.
				if (issueData.get("price") != null) {
					String priceFormatted = issueData.get("price-formatted");
					if (priceFormatted == null) {
						priceFormatted = String.format("%.2f", Float.parseFloat(issueData.get("price")));
					}
					
					confirmPurchase(String.format(PressReaderApplication.instance.getString(R.string.dlg_confirm_archived_issue_purchase), priceFormatted), response);
					return;
				}
				processing = false;
			}
			else {
				// Any other code is logged. The message becomes the server's
				// result-full-description when present, and is then replaced by a local string for
				// 401, 410, 411, 420, 450 or 451.
				AppLogger.instance.error("OrderHelper", "Request-access-result " + requestAccessResult + " when retrieving " + order.publicationCode + " " + order.issueDate, null);
				processing = false;
				
				if (issueData.containsKey("result-full-description")) {
				    message = issueData.get("result-full-description");
				}
				
				if (requestAccessResult.equals("401")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_401);
				}
				else if (requestAccessResult.equals("410")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_410);
				}
				else if (requestAccessResult.equals("411")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_411);
				}
				else if (requestAccessResult.equals("420")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_420);
				}
				else if (requestAccessResult.equals("450")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_450);
				}
				else if (requestAccessResult.equals("451")) {
					message = PressReaderApplication.instance.getString(R.string.error_request_access_result_451);
				}
			}
		}
		else {
            boolean alertShown = false;
            // Iterates a copy, so removing the shown command from HttpRequestHelper's list does
            // not disturb the loop. Only the first Alert command is shown and removed, and
            // commands of other types stay in place.
            for (HttpRequestHelper.Command command : new LinkedList<HttpRequestHelper.Command>(HttpRequestHelper.getCommands())) {
              if (command.type != HttpRequestHelper.Command.CommandType.Alert) {
                continue;
              }

              if (!activity.isFinishing()) {
              	new AlertDialog.Builder(activity)
	              	.setMessage(command.data)
	              	.setCancelable(true)
	              	.setOnCancelListener(new DialogInterface.OnCancelListener() {
	              		@Override
	              		public void onCancel(DialogInterface dialog) {
	              			// Both ways of closing this alert finish with onFinished(true), unlike
	              			// the error paths.
	              			processing = false;
	              			if (listener != null) {
	              				listener.onFinished(true);
	              			}
	              		}
					})
	              	.setPositiveButton(PressReaderApplication.instance.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
	              		@Override
	              		public void onClick(DialogInterface dialog, int which) {
	              			processing = false;
	              			if (listener != null) {
	              				listener.onFinished(true);
	              			}
	              		}
					})
	              	.show();
              }

              HttpRequestHelper.getCommands().remove(command);
              alertShown = true;
              break;
            }

          // With no Alert command, which includes a plain 0 result, the order ends at once with
          // onFinished(true).
          if (!alertShown) {
              processing = false;
              if (listener != null) {
                  listener.onFinished(true);
              }
          }
          return;
        }

        // Every branch that reaches this point has cleared processing, so the error dialog
        // appears for them.
        if (!processing && !activity.isFinishing()) {
            showError(message, isCommand);
        }
	}
	
	/**
	 * Picks order.service and order.availability for the publication, and adds every usable
	 * service it fetched a status for to services and statuses, keyed by the row id cast to int. A
	 * usable service is available in the session manager, valid, and returns a non-null status.
	 * Nothing changes when the catalog lists no services. The first pass tries only current; if it
	 * yields nothing, the second pass ranks every usable service.
	 */
	public static void selectService(
			Publication publication, 
			Service current, 
			List<Service> services, 
			SparseArray<Entitlement> statuses,
			OrderContext order) {
		NewspaperDao dao = PressReaderApplication.instance.getCatalogRepository();
		List<Service> servicesList = dao.getServicesForCid(publication.catalogId);
		
		if (servicesList.isEmpty()) {
			return;
		}
		
		for (Service service : servicesList) {
			// This is a reference comparison: only the element that is the same object as current
			// is tried, so a null current makes this pass skip every service.
			if (service != current || !PressReaderApplication.instance.getSessionManager().isAvailable(service) || !service.valid) {
				continue;
			}
			
			Entitlement entitlement = WebServiceApi.getSubscriptionStatus(service);
			if (entitlement == null) {
				continue;
			}
			
			services.add(service);
			statuses.append((int) service.rowId, entitlement);
			
			order.service = service;
			order.availability = entitlement;
			break;
		}
		
		if (order.service == null) {
			// The preferred row id is stored under the order's publication code, with -1 when none
			// is saved, and only positive ids count.
			long rowId = PressReaderApplication.instance.getSettings().getDefaultPrefs()
					.getLong("Order-PreferService-" + order.publicationCode, -1);
            Service fallback = null;
            Service backup = null;
			
			for (Service service : servicesList) {
				if (!PressReaderApplication.instance.getSessionManager().isAvailable(service) || !service.valid) {
					continue;
				}
				
				Entitlement entitlement = WebServiceApi.getSubscriptionStatus(service);
				if (entitlement == null) {
					continue;
				}
				
				services.add(service);
				statuses.append((int)service.rowId, entitlement);
						
				// A preference match is taken even when an earlier service was already picked by
				// balance.
				if (rowId > 0 && rowId == service.rowId) {
					order.service = service;
					order.availability = entitlement;
				}
				else if (service.isDefault()) {
				    // Later default or leftover services replace earlier ones, so fallback and
				    // backup hold the last of each.
				    fallback = service;
				}
				else if (entitlement.pageCount >= PressReaderApplication.instance.getAppConfig().issueBalanceAlert && order.service == null) {
					order.service = service;
					order.availability = entitlement;
				}
				else {
				    backup = service;
				}
			}

            if (order.service == null) {
                // && binds tighter, so the default is skipped only when it is missing, or when no
                // hotzone is active and its pageCount is below issueBalanceAlert. Example with an
                // alert of 5: a default with 2 pages and no active hotzone gives way to backup, or
                // else to the first usable service, while with an active hotzone the default is
                // used. With no usable services, order.service stays null.
                if (fallback == null || PressReaderApplication.instance.getResourceCache().status != HotzoneController.Status.Active &&
                        (statuses.get((int)fallback.rowId).pageCount < PressReaderApplication.instance.getAppConfig().issueBalanceAlert)) {
                    if (backup != null) {
                        order.service = backup;
                        order.availability = statuses.get((int) backup.rowId);
                    }
                    else if (services.size() > 0) {
                        order.service = services.get(0);
                        order.availability = statuses.get((int) services.get(0).rowId);
                    }
                }
                else {
                    order.service = fallback;
                    order.availability = statuses.get((int)fallback.rowId);
                }
            }
		}
	}

	/**
	 * True unless copyCount is exactly 1; handleAvailability shows the inactive dialog only when
	 * this holds.
	 */
	public boolean isAccessible(Entitlement entl) {
		return entl.copyCount != 1;
	}

	/**
	 * Returns false here; an override returning true makes handleAccessResult end the order
	 * through the listener and callback instead of prompting.
	 */
	public boolean isOrderBlocked() {
	    return false;
	}

	/**
	 * Returns false here; an override returning true sends results 10 and 3, and some 7 cases, to
	 * onAutoPurchase instead of confirmation or payment options.
	 */
	public boolean isConfirmRequired() {
	    return false;
	}

	/**
	 * Empty here; it runs in place of a confirmation when isConfirmRequired is true. On the 10, 3
	 * and 202 paths it runs with processing still set, so an override ends the order there.
	 */
	public void onAutoPurchase() {
	}

	/**
	 * Mutable state of one order, filled by setIssue, setIssueDate and selectService and read at
	 * every later step.
	 */
	public static final class OrderContext {
        public String publicationCode;
        public IssueInfo issueDate;
        public Service service;
        /**
         * The status that selectService fetched for the chosen service; outside primary editions,
         * its code is sent as the payment extra for result 10.
         */
        public Entitlement availability;
        public boolean confirmed;
        /**
         * Sent with both the getIssues request and the purchase check.
         */
        public boolean pending;
	}

    public interface CompletionListener {
		/**
		 * tryAgain is false on most endings; it is true after a command alert or when no alert is
		 * pending, and after purchaseIssue it is the purchase outcome.
		 */
		void onFinished(boolean tryAgain);
	}
	
	/**
	 * Told of sign-in through onSuccess, sign-up through onFailure, and isOrderBlocked through
	 * onSuccess, each after the listener's onFinished(false).
	 */
	public interface OrderCallback {
		void onSuccess(GetIssuesResponse response);
		void onFailure(GetIssuesResponse response);
	}
}
