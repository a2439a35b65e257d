/*
 * Registers the device with a service and authorizes users against it, running network work in
 * AsyncTask background threads and reporting outcomes on the UI thread through dialogs and a
 * Listener. execute() removes other services in single-service mode, then either registers the
 * device when no matching service exists or goes straight to the storage check. authorize()
 * fetches the user's service names, onServicesReceived() narrows them and authorizeService()
 * registers the chosen one, while authorizeSocial() registers by token. Every request stores its
 * AsyncTask in the shared task field, so notifyComplete() cancels whichever started last.
 * Background results travel as Result objects holding a value or an exception, and onPostExecute
 * rethrows them to choose which dialog to show; most dialogs keep a done flag so only the first
 * button press acts.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.sax.EndTextElementListener;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.catalog.CatalogManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceAuthorizer extends BaseActionBuilder {

    /**
     * Null or empty selects the default service; otherwise it is looked up with
     * ServiceRegistry.getByCustomUrl, sent as the request target by sendTo, and passed to
     * registerUniversal, registerByKey and registerDevice.
     */
    public String serviceId;
    /**
     * Callbacks for the final outcome. onResult is reached only through notifyListener, and
     * onCancelled only from the OK button of showErrorDialog.
     */
    public interface Listener {
        /**
         * The user dismissed the failure; screens that don't handle it ignore it.
         */
        default void onCancelled() {
        }

        /**
         * Receives true after registerDevice or an authorization succeeds, and false when
         * execute() found an already registered service and only ran the storage check.
         */
        void onResult(boolean result);
    }

    /**
     * When null, notifyListener falls back to the base class notifyFinish instead.
     */
    public Listener listener;
    /**
     * When true, an offline execute() that finds no service calls stopListener instead of showing
     * the connection error dialog.
     */
    final boolean silent;
    /**
     * The most recently started request; execute, authorize, authorizeService, authorizeSocial and
     * registerDevice each overwrite it, so an earlier task is no longer reachable for cancellation
     * once a new one starts.
     */
    AsyncTask<Void, Void, ?> task = null;

    public ServiceAuthorizer(Activity activity) {
        // Non-silent by default, so connection problems in execute() are shown to the user.
        this(activity, false);
    }

    public ServiceAuthorizer(Activity activity, boolean silent) {
        super(activity);
        this.silent = silent;
    }

    @Override
    public void notifyComplete() {
        // cancel(true) may interrupt the background thread; AsyncTask then skips onPostExecute,
        // and the isCancelled checks there also stop any dialog from appearing. Calling it after
        // the task already ended or was cancelled does nothing.
        if (task != null && !task.isCancelled()) {
            task.cancel(true);
        }
    }

    @Override
    public final void execute() {
        // A second execute() while the previous task is still pending or running is ignored.
        // Because task is shared, this also holds while an authorization request started by
        // another method is in flight.
        if (task != null && (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING)) {
            return;
        }

        // All registry lookups and registration run on a pool thread; anything that touches the UI
        // is posted back with runOnUiThread.
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // If the app in the single-app mode, perform cleanup of services that
                // don't belong to the current application
                if (PressReaderApplication.instance.getAppConfig().isSingleServiceMode()) {
                    // Every registered service whose name differs from the application's service
                    // name is unregistered before the lookup below, so only the app's own service
                    // can be found afterwards.
                    for (Service s : ServiceRegistry.getAll()) {
                        if (!s.name.equals(PressReaderApplication.instance.appInfo.serviceName)) {
                            PressReaderApplication.instance.getDownloadManager();
                            // Passes true here, while the authorization paths pass false when
                            // unregistering.
                            DeviceRegistrar.unregisterService(s, true);
                        }
                    }
                }

                Service service = null;
                // An empty serviceId uses the default service; any other value is treated as a
                // custom URL to look up.
                if (TextUtils.isEmpty(serviceId)) {
                    service = ServiceRegistry.getDefault();
                } else {
                    service = ServiceRegistry.getByCustomUrl(serviceId);
                }

                // No registered service: registration is attempted when online, or when the
                // activity is finishing, in which case registerDevice's onPostExecute returns
                // early without showing anything.
                if (service == null) {
                    if (NetworkUtils.isConnected() || activity.isFinishing()) {
                        // Called from this background thread; registerDevice starts its own task
                        // and replaces the task field.
                        registerDevice();
                    }
                    else {
                        // Offline with no service: the outcome is shown on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Subclasses can override shouldSkip to suppress both the stop
                                // callback and the dialog.
                                if (shouldSkip()) {
                                    return;
                                }
                                if (silent) {
                                    if (stopListener != null) {
                                        stopListener.onStop();
                                    }
                                }
                                else {
                                    ((ConnectionErrorDialog) new ConnectionErrorDialog(activity)
                                            .setFinishListener(new FinishListener() {
                                                @Override
                                                public void onFinish() {
                                                    // Finishing the retry dialog starts the device
                                                    // registration again.
                                                    registerDevice();
                                                }
                                            })
                                            .setCompleteListener(completeListener)
                                            .setTitle(title))
                                            .showRetryDialog();
                                }
                            }
                        });
                    }
                }
                else {
                    // A service is already registered, so no request is made; only the storage
                    // check runs, reporting false to the listener.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkStorageAndNotify(false);
                        }
                    });
                }
                // The task has no result of its own; outcomes are delivered through the UI-thread
                // runnables above or through registerDevice.
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Used by registerDevice for its failures. Retry starts registerDevice again, while Cancel or
     * a back-press dismissal calls notifyComplete; nothing is shown if the activity is finishing.
     */
    public void showRetryDialog(String message) {
        if (activity.isFinishing()) {
            return;
        }
        // Shared by the three handlers so a double tap, or a tap followed by a cancel, acts only
        // once.
        final Holder<Boolean> done = new Holder<>(false);
        try {
            new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (done.value) {
                                return;
                            }
                            done.value = true;
                            // dismiss() does not fire the cancel listener, so the flag alone
                            // guards against repeats here.
                            dialog.dismiss();
                            notifyComplete();
                        }
                    })
                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (done.value) {
                                return;
                            }
                            done.value = true;
                            dialog.dismiss();
                            registerDevice();
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (done.value) {
                                return;
                            }
                            done.value = true;
                            dialog.dismiss();
                            notifyComplete();
                        }
                    })
                    .show();
        } catch (Exception e) {
            // Any failure while building or showing the dialog is printed and swallowed, leaving
            // the caller with no prompt and no callback.
            e.printStackTrace();
        }
    }

    // Dialog id 1 is the progress dialog shown while a request is running
    private void dismissProgressDialog() {
        try {
            // Activity.dismissDialog throws IllegalArgumentException when dialog 1 was never
            // shown, which is caught below, so calling this repeatedly or before showDialog(1) is
            // harmless.
            activity.dismissDialog(1);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog is closed before the error is shown, and pressing OK reports failure
     * through onCancelled.
     */
    final void showErrorDialog(final String message) {
        // Runs on the calling thread before the error dialog is posted, so the progress dialog
        // closes first.
        dismissProgressDialog();
        // Posting lets background code call this; from the UI thread runOnUiThread runs the block
        // at once.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.error_dialog_title)
                        .setMessage(message)
                        .setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (activity.isFinishing()) {
                                    return;
                                }
                                // This dialog has one button and no done flag; the listener's
                                // onCancelled is the only result reported.
                                dialog.dismiss();
                                if (listener != null) {
                                    listener.onCancelled();
                                }
                            }
                        })
                        .show();
            }
        });
    }

    /**
     * The single point where outcomes leave this class, called from dialog handlers and
     * onPostExecute on the UI thread.
     */
    protected final void notifyListener(boolean result) {
        if (listener != null) {
            listener.onResult(result);
        } else {
            // A screen that set only a finish listener (DeviceAuthorization) hears the result there.
            notifyFinish();
        }
    }

    /**
     * Sends the credentials with a universal-register request, collects the service names from the
     * response, sorts them and hands them to onServicesReceived. The bundle is passed along only
     * when the request is retried.
     */
    public final void authorize(final String userName, final String password, final String extra, final Bundle bundle) {
        if (activity.isFinishing()) {
            return;
        }
        // Progress dialog 1 stays open until an error path or onServicesReceived closes it with
        // dismissProgressDialog.
        activity.showDialog(1);
        task = new AsyncTask<Void, Void, Result<List<String>>>() {
            @Override
            protected Result<List<String>> doInBackground(Void... params) {
                try {
                    PressReaderApplication.instance.getDownloadManager();
                    // Filled by the SAX listener below while the response is parsed on this
                    // background thread.
                    final ArrayList<String> names = new ArrayList<>(1);
                    HttpRequestHelper helper = new HttpRequestHelper("universal-register");
                    helper.strictService = false;
                    // The request body is the auth XML built from the credentials followed by a
                    // resend-issues element set to 0.
                    helper.extraXml = DeviceRegistrar.buildAuthXml(userName, password, extra) + "<resend-issues>0</resend-issues>";
                    // Each service-name element adds its text, so the list holds the names in
                    // response order before sorting.
                    helper.responseElement.getChild("service-name").setEndTextElementListener(new EndTextElementListener() {
                        @Override
                        public void end(final String body) {
                            names.add(body);
                        }
                    });
                    List<String> services = null;
                    // Blocks until the response has been parsed, so the listener has run for every
                    // service-name element by the time this returns.
                    helper.sendTo(null, serviceId);
                    // An empty response leaves services null rather than an empty list. Otherwise
                    // names are sorted ignoring case, e.g. ["beta", "Alpha"] becomes ["Alpha",
                    // "beta"].
                    if (!names.isEmpty()) {
                        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
                        services = names;
                    }
                    return new Result<List<String>>(services);
                } catch (Exception e) {
                    // The exception is captured rather than thrown so onPostExecute can rethrow it
                    // on the UI thread and pick a dialog by its type.
                    return new Result<List<String>>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<List<String>> result) {
                // Nothing is shown once the screen is closing or notifyComplete cancelled the
                // task.
                if (activity.isFinishing() || isCancelled()) {
                    return;
                }
                final Holder<Boolean> done = new Holder<>(false);
                List<String> services;
                try {
                    // Rethrows a stored exception; catch order matters because IOException must be
                    // matched before the general Exception branch.
                    services = result.getOrThrow();
                } catch (IOException e) {
                    e.printStackTrace();
                    dismissProgressDialog();
                    // Connection failure: a non-cancelable dialog whose Retry reruns authorize
                    // with the same arguments, opening a new progress dialog and task.
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    // The AlertDialog closes itself on a button click, so no
                                    // dismiss is needed before retrying.
                                    authorize(userName, password, extra, bundle);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    dialog.cancel();
                                    notifyComplete();
                                }
                            })
                            .show();
                    // Null makes onServicesReceived only close the progress dialog, which was
                    // already closed above.
                    services = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure, such as a server error response, shows the generic
                    // authorization error, which closes the progress dialog and reports
                    // onCancelled when OK is pressed.
                    showErrorDialog(activity.getString(R.string.error_user_authorization));
                    PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/authorize_button/unsuccessful");
                    services = null;
                }
                // Reached after both failures and success; failures pass null here.
                if (!activity.isFinishing() && !isCancelled()) {
                    onServicesReceived(userName, password, extra, services);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Drops services this user has already activated; if none remain it shows an error, if one
     * remains it is authorized directly, otherwise the user picks one from a list.
     */
    public final void onServicesReceived(final String userName, final String password, final String extra, List<String> services) {
        // Null means a failed or empty request; only the progress dialog is closed and no listener
        // is called.
        if (services == null) {
            dismissProgressDialog();
            return;
        }
        final Holder<Boolean> done = new Holder<>(false);
        List<String> available = new ArrayList<>();
        for (String name : services) {
            Service service = ServiceRegistry.getByName(name);
            // skip services already activated for this user
            if (service != null && service.isFirstType() && service.accountName.equalsIgnoreCase(userName) && service.valid) {
                continue;
            }
            available.add(name);
        }
        if (activity.isFinishing()) {
            return;
        }
        dismissProgressDialog();
        // Every returned name was filtered out, e.g. services ["A", "B"] both already activated
        // for this user leaves available empty and shows this error.
        if (services.size() > 0 && available.isEmpty()) {
            dismissProgressDialog();
            showErrorDialog(activity.getString(R.string.error_user_name_is_already_activated));
            return;
        }
        // Exactly one remaining service is authorized without asking.
        if (available.size() == 1) {
            authorizeService(userName, password, extra, available.get(0));
            return;
        }
        dismissProgressDialog();
        // The array is captured by the click handler so the tapped index maps back to a service
        // name.
        final String[] names = available.toArray(new String[available.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.authorization_select_service));
        DialogInterface.OnClickListener onSelect = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (activity.isFinishing()) {
                    return;
                }
                if (done.value) {
                    return;
                }
                done.value = true;
                dialog.dismiss();
                // Starts the registration for the chosen name; the done flag stops a second tap
                // from starting another.
                authorizeService(userName, password, extra, names[which]);
            }
        };
        builder.setItems(names, onSelect);
        builder.show();
    }

    /**
     * Replaces any local service with the same name by unregistering it and registering it again
     * through registerUniversal with the user's credentials; success is reported as true through
     * notifyListener.
     */
    public final void authorizeService(final String userName, final String password, final String extra, final String serviceName) {
        if (activity.isFinishing()) {
            return;
        }
        // Progress dialog 1 is closed in onPostExecute after any outcome.
        activity.showDialog(1);
        task = new AsyncTask<Void, Void, Result<Service>>() {
            @Override
            protected Result<Service> doInBackground(Void... params) {
                // Set before unregistering so a failure can tell whether the default service was
                // just removed.
                boolean wasDefault = false;
                try {
                    Service service = ServiceRegistry.getByName(serviceName);
                    if (service != null) {
                        wasDefault = service.isDefault();
                        PressReaderApplication.instance.getDownloadManager();
                        DeviceRegistrar.unregisterService(service, false);
                    }
                    return new Result<Service>(PressReaderApplication.instance.getDownloadManager().registerUniversal(serviceId, serviceName, userName, password, extra));
                } catch (Exception e) {
                    // restore the default service if it was removed above
                    if (wasDefault && ServiceRegistry.getDefault() == null) {
                        try {
                            PressReaderApplication.instance.getDownloadManager().registerDefault();
                        } catch (Exception e1) {
                            return new Result<Service>(e1);
                        }
                    }
                    return new Result<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<Service> result) {
                // Nothing is shown once the screen is closing or the task was cancelled.
                if (activity.isFinishing() || isCancelled()) {
                    return;
                }
                final Holder<Boolean> done = new Holder<>(false);
                Service service;
                try {
                    service = result.getOrThrow();
                } catch (IOException e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_connection))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    // Retry reruns this method with the same arguments, which
                                    // reopens the progress dialog.
                                    authorizeService(userName, password, extra, serviceName);
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    dialog.cancel();
                                    notifyComplete();
                                }
                            })
                            .show();
                    service = null;
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    // Error codes 200 and 201 have their own messages; any other code shows the
                    // server message when it is non-empty and its status is known, else the
                    // generic authorization error.
                    switch (e.errorCode) {
                        case 200:
                            showErrorDialog(activity.getString(R.string.error_response_200));
                            break;
                        case 201:
                            showErrorDialog(activity.getString(R.string.error_response_201));
                            break;
                        default: {
                            AlertDialog errorDialog = new AlertDialog.Builder(activity)
                                    .setMessage(Html.fromHtml(!TextUtils.isEmpty(e.getMessage()) && !StatusCodes.isUnknownStatus(e.errorCode) ? e.getMessage()
                                            : activity.getString(R.string.error_user_authorization)))
                                    .setCancelable(false)
                                    .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (activity.isFinishing()) {
                                                return;
                                            }
                                            if (done.value) {
                                                return;
                                            }
                                            done.value = true;
                                            // In this dialog Retry only closes it and starts no
                                            // request; Cancel calls notifyComplete.
                                            dialog.dismiss();
                                        }
                                    })
                                    .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (activity.isFinishing()) {
                                                return;
                                            }
                                            if (done.value) {
                                                return;
                                            }
                                            done.value = true;
                                            dialog.cancel();
                                            notifyComplete();
                                        }
                                    })
                                    .create();
                            // The dialog must be shown first, because its message view exists only
                            // once the dialog has been created by show().
                            errorDialog.show();
                            // make links in the server message clickable
                            ((TextView) errorDialog.findViewById(android.R.id.message))
                                    .setMovementMethod(LinkMovementMethod.getInstance());
                            PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/unsuccessful");
                            break;
                        }
                    }
                    service = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    new AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.error_user_authorization))
                            .setCancelable(false)
                            .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (activity.isFinishing()) {
                                        return;
                                    }
                                    if (done.value) {
                                        return;
                                    }
                                    done.value = true;
                                    dialog.cancel();
                                    notifyComplete();
                                }
                            })
                            .show();
                    service = null;
                }
                // Runs for every outcome, including after an error dialog was shown, so the
                // progress dialog never stays open.
                dismissProgressDialog();
                // Only a first-type service counts as success; any other service, or null after an
                // error, reports nothing to the listener.
                if (service != null && service.isFirstType()) {
                    CatalogManager.getIfExists(service);
                    notifyListener(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Unregisters the current default service, then registers by key with the social token and the
     * application's service name; success is reported as true through notifyListener.
     */
    public final void authorizeSocial(final String token, final String tokenSecret, final String provider) {
        if (activity.isFinishing()) {
            return;
        }
        activity.showDialog(1);
        task = new AsyncTask<Void, Void, Result<Service>>() {
            @Override
            protected Result<Service> doInBackground(Void... params) {
                try {
                    Service service = ServiceRegistry.getDefault();
                    if (service != null) {
                        PressReaderApplication.instance.getDownloadManager();
                        DeviceRegistrar.unregisterService(service, false);
                    }
                    return new Result<Service>(PressReaderApplication.instance.getDownloadManager().registerByKey(serviceId,
                            PressReaderApplication.instance.appInfo.serviceName, token, tokenSecret));
                } catch (Exception e) {
                    return new Result<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<Service> result) {
                // Only cancellation stops processing here; the finishing check is made before each
                // dialog instead, so tracking and dismissProgressDialog still run while the
                // activity closes.
                if (isCancelled()) {
                    return;
                }
                final Holder<Boolean> done = new Holder<>(false);
                Service service;
                try {
                    service = result.getOrThrow();
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.error_connection))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (done.value) {
                                            return;
                                        }
                                        done.value = true;
                                        // Retry reruns the social authorization with the same
                                        // token, secret and provider.
                                        authorizeSocial(token, tokenSecret, provider);
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (done.value) {
                                            return;
                                        }
                                        done.value = true;
                                        dialog.cancel();
                                        notifyComplete();
                                    }
                                })
                                .show();
                    }
                    service = null;
                } catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    // Same code handling as authorizeService, except that the server message is
                    // shown as plain text rather than HTML.
                    switch (e.errorCode) {
                        case 200:
                            showErrorDialog(activity.getString(R.string.error_response_200));
                            break;
                        case 201:
                            showErrorDialog(activity.getString(R.string.error_response_201));
                            break;
                        default:
                            if (!activity.isFinishing()) {
                                new AlertDialog.Builder(activity)
                                        .setMessage(!TextUtils.isEmpty(e.getMessage()) && !StatusCodes.isUnknownStatus(e.errorCode) ? e.getMessage()
                                                : activity.getString(R.string.error_user_authorization))
                                        .setCancelable(false)
                                        .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (activity.isFinishing()) {
                                                    return;
                                                }
                                                if (done.value) {
                                                    return;
                                                }
                                                done.value = true;
                                                dialog.dismiss();
                                            }
                                        })
                                        .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (activity.isFinishing()) {
                                                    return;
                                                }
                                                if (done.value) {
                                                    return;
                                                }
                                                done.value = true;
                                                dialog.cancel();
                                                notifyComplete();
                                            }
                                        })
                                        .show();
                                // The tracked path includes the provider, e.g. provider "facebook"
                                // yields "/pressreader/authorize/social/facebook/unsuccessful".
                                PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/" + provider + "/unsuccessful");
                            }
                            break;
                    }
                    service = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    if (!activity.isFinishing()) {
                        new AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.error_user_authorization))
                                .setCancelable(false)
                                .setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (done.value) {
                                            return;
                                        }
                                        done.value = true;
                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (activity.isFinishing()) {
                                            return;
                                        }
                                        if (done.value) {
                                            return;
                                        }
                                        done.value = true;
                                        dialog.cancel();
                                        notifyComplete();
                                    }
                                })
                                .show();
                    }
                    // Tracked even when the activity is finishing and no dialog was shown.
                    PressReaderApplication.instance.getPaymentManager().trackScreen("/pressreader/authorize/social/" + provider + "/unsuccessful");
                    service = null;
                }
                // Closes the progress dialog for every outcome before the success check.
                dismissProgressDialog();
                if (service != null && service.isFirstType()) {
                    CatalogManager.getIfExists(service);
                    notifyListener(true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Registers the device anonymously. With a custom serviceId it first asks the server for the
     * service's name and whether it requires authorization, reusing a matching local service if
     * one exists; otherwise it registers the default service or a new device registration.
     */
    private void registerDevice() {
        task = new AsyncTask<Void, Void, Result<Service>>() {

            // Read by onPostExecute; it stays the empty instance unless the service info request
            // completes, so authorizationRequired is false by default.
            private ServiceInfo info = new ServiceInfo();

            @Override
            protected Result<Service> doInBackground(Void... params) {
                try {
                    if (!TextUtils.isEmpty(serviceId)) {
                        try {
                            // A local instance lets the parse fill it first; it replaces the field
                            // only after sendTo returns without throwing.
                            final ServiceInfo info = new ServiceInfo();
                            HttpRequestHelper helper = new HttpRequestHelper("get-service-info");
                            helper.responseElement.getChild("servicename").setEndTextElementListener(new EndTextElementListener() {
                                @Override
                                public void end(final String body) {
                                    info.serviceName = body;
                                }
                            });
                            helper.responseElement.getChild("authorizedRequire").setEndTextElementListener(new EndTextElementListener() {
                                @Override
                                public void end(final String body) {
                                    // Only the exact text "1" means authorization is required; any
                                    // other value, including empty, means it is not.
                                    info.authorizationRequired = "1".equals(body);
                                }
                            });
                            helper.sendTo(null, serviceId);
                            this.info = info;
                            if (!TextUtils.isEmpty(this.info.serviceName)) {
                                Service service = ServiceRegistry.getByName(this.info.serviceName);
                                if (service != null) {
                                    service.setUrl(serviceId);
                                    service.valid = true;
                                    // A known local service needs no authorization, so the flag is
                                    // cleared to keep onPostExecute from calling onError.
                                    this.info.authorizationRequired = false;
                                    return new Result<Service>(service);
                                }
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            // The cast selects the value constructor rather than the Exception
                            // one, so the Result holds a null service and no error.
                            return new Result<Service>((Service) null);
                        }
                    }
                    // No custom URL: the default service is registered.
                    if (TextUtils.isEmpty(serviceId)) {
                        Service service = PressReaderApplication.instance.getDownloadManager().registerDefault();
                        return new Result<Service>(service);
                    } else {
                        if (!TextUtils.isEmpty(info.serviceName)) {
                            // The server demands authorization, so no registration is attempted;
                            // onPostExecute sees the flag and calls onError.
                            if (info.authorizationRequired) {
                                return new Result<Service>((Service) null);
                            }
                        }
                        // Falls back to the application's service name when the info request
                        // returned no name.
                        String serviceName = TextUtils.isEmpty(info.serviceName) ? PressReaderApplication.instance.appInfo.serviceName : info.serviceName;
                        Service service = PressReaderApplication.instance.getDownloadManager().registerDevice(serviceId, serviceName);
                        return new Result<Service>(service);
                    }
                }
                catch (Exception e) {
                    return new Result<Service>(e);
                }
            }

            @Override
            protected void onPostExecute(Result<Service> resService) {
                if (activity.isFinishing() || isCancelled()) {
                    return;
                }
                // The authorization flag is checked before the result, so onError is called even
                // though the result is a null service.
                if (info.authorizationRequired) {
                    onError(serviceId);
                    return;
                }
                try {
                    final Service service = resService.getOrThrow();
                    if (service != null) {
                        // The listener hears true through the storage check, which may first ask
                        // about internal memory; the catalog refresh below runs without waiting
                        // for that answer.
                        checkStorageAndNotify(true);
                        CatalogManager manager = CatalogManager.getIfExists(service);
                        // The catalog is refreshed only when it exists, already has items and is
                        // not already updating.
                        if (manager != null && manager.hasItems() && !manager.updating) {
                            manager.update();
                        }
                    }
                    else {
                        // A null service without an authorization requirement is treated as a
                        // failed registration and offered for retry.
                        showRetryDialog(activity.getString(R.string.error_device_authorization));
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    showRetryDialog(activity.getString(R.string.error_connection));
                }
                catch (HttpRequestHelper.ResponseException e) {
                    e.printStackTrace();
                    String message = e.getMessage();
                    if (TextUtils.isEmpty(message)) {
                        message = activity.getString(R.string.error_device_authorization);
                    }

                    // The error code prefixes the message, e.g. code 5 with message "Denied" shows
                    // "5: Denied"; an empty message is replaced by the device authorization error
                    // first.
                    showRetryDialog(e.errorCode + ": " + message);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    showRetryDialog(activity.getString(R.string.error_device_authorization));
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Asks whether internal memory may be used when external storage is not writable
    private void checkStorageAndNotify(final boolean result) {
        // The prompt appears only when external storage is not writable and internal memory has
        // not yet been allowed; otherwise the listener is notified at once.
        if (!DataStorageHelper.isExternalWritable() && !PressReaderApplication.instance.getSettings().useInternalMemory()) {
            // Free internal space is shown in whole megabytes by integer division, e.g. 157286400
            // bytes gives "150".
            long size = DataStorageHelper.getAvailableBytes(DataStorageHelper.getInternalStorageDir());
            String msg = Long.toString(size / (1024 * 1024));
            msg = activity.getString(R.string.dlg_confirm_use_internal_memory, msg);

            final Holder<Boolean> done = new Holder<>(false);
            Activity internalActivity = activity;
            // An activity embedded in a parent uses the parent as the dialog's context.
            if (activity.isChild()) {
                internalActivity = activity.getParent();
            }
            new AlertDialog.Builder(internalActivity)
                    .setCancelable(false)
                    .setMessage(msg)
                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (done.value) {
                                return;
                            }
                            done.value = true;
                            dialog.cancel();
                            // Either answer saves the setting and passes the same result on; only
                            // the stored choice differs between the buttons.
                            PressReaderApplication.instance.getSettings().setUseInternalMemory(true);
                            notifyListener(result);
                        }
                    })
                    .setNegativeButton(R.string.btn_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (activity.isFinishing()) {
                                return;
                            }
                            if (done.value) {
                                return;
                            }
                            done.value = true;
                            dialog.cancel();
                            PressReaderApplication.instance.getSettings().setUseInternalMemory(false);
                            notifyListener(result);
                        }
                    })
                    .show();
            // The listener is notified from the dialog, so returning here avoids reporting twice.
            return;
        }
        notifyListener(result);
    }

    /**
     * Hook called by registerDevice when the server requires authorization for the custom
     * serviceId; does nothing by default.
     */
    public void onError(String serviceId) {
    }

    /**
     * Hook that, when it returns true, suppresses both the stop callback and the connection dialog
     * in an offline execute().
     */
    public boolean shouldSkip() {
        return false;
    }

    /**
     * Carries either a value, which may be null, or an exception from a background thread to
     * onPostExecute, where getOrThrow rethrows the exception on the UI thread.
     */
    public static final class Result<T> {
        private Exception exception;
        private T value;

        public final T getOrThrow() throws Exception {
            // A stored exception always wins, so a Result built from an exception never returns a
            // value.
            if (exception != null) {
                throw exception;
            }
            return value;
        }

        public Result(T value) {
            this.value = value;
        }

        public Result(Exception exception) {
            this.exception = exception;
        }
    }

    /**
     * Filled by SAX listeners during the get-service-info request; a missing element leaves
     * serviceName null and authorizationRequired false.
     */
    private static final class ServiceInfo {
        public String serviceName;
        public boolean authorizationRequired;
    }
}
