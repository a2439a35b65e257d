/*
 * A header view that shows the current account's name and logo and, when tapped, opens a popup
 * menu with profile, account and sign-out entries. refresh() picks the service to show and stores
 * it in userService, and showProfileMenu() reads that field to decide whether to open the popup or
 * another screen. initViews() runs refresh() first, so the field is set before any tap. While
 * attached to a window the view listens to the session manager, and each services change queues a
 * refresh. Signing out unregisters the service on a background thread, then refreshes this view or
 * recreates the activity.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.IntentFactory;
import com.evsanor.pressreader.android.LocalStore;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.DeviceRegistrar;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.core.WebServiceApi;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;

import java.util.ArrayList;
import java.util.List;

public class ProfileMenuItem extends LinearLayout implements ServiceMonitor.ServiceListener {

    /**
     * The popup currently open, or null. It is dismissed and cleared before a new one is built and
     * on configuration changes, so at most one is open at a time.
     */
    protected ThemedPopup menu;

    private ImageView icon;
    private TextView title;

    /**
     * The service chosen by the last refresh(). It stays null when there is no service or the best
     * service is second type. showProfileMenu() and the sign-out action both act on it.
     */
    private Service userService;

    public ProfileMenuItem(Context context) {
        super(context);
        initViews();
    }

    public ProfileMenuItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // A popup anchored to the old layout is dropped rather than kept, and the title is
        // re-evaluated because the screen's width and height may have swapped.
        super.onConfigurationChanged(newConfig);
        if (menu != null) {
            menu.dismiss();
            menu = null;
        }
        updateTitleVisibility();
    }

    private void updateTitleVisibility() {
        Display defaultDisplay = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        defaultDisplay.getMetrics(metrics);
        // The title shows only on a tablet whose display is wider than it is tall. For example, a
        // 1280x800 tablet shows it, an 800x1280 tablet hides it, and a phone always hides it.
        if (!DisplayUtils.isTablet() || defaultDisplay.getHeight() >= defaultDisplay.getWidth()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Checks run in order. A second-type service does nothing; a missing or non-first-type service
     * opens authorization; a first-type service that is not the registry default opens the account
     * screen. Only the signed-in default gets the popup.
     */
    protected final void showProfileMenu() {
        if (this.menu != null) {
            this.menu.dismiss();
            this.menu = null;
        }

        if (this.userService != null && userService.isSecondType()) {
            return;
        }

        if (this.userService == null || !this.userService.isFirstType()) {
            getContext().startActivity(PressReaderApplication.instance.getSharedState().authorizationIntent(false, null));
            return;
        }

        final Service currentDefault = ServiceRegistry.getDefault();
        // Services are matched by clientNumber, so a first-type service that is not the current
        // default leads to the account screen instead of the menu.
        if (currentDefault == null || !this.userService.clientNumber.equals(currentDefault.clientNumber)) {
            getContext().startActivity(PressReaderApplication.instance.getSharedState().accountIntent());
            return;
        }

        this.menu = ThemedPopup.create(getContext());
        List list = new ArrayList();

        // The profile entry appears only when restricted mode is off, profiles are enabled, the
        // session manager lists this service, and the service is not second type. Account and
        // sign-out entries are always added.
        if (!PressReaderApplication.instance.getAppConfig().isRestrictedMode() && PressReaderApplication.instance.getAppConfig().isProfileEnabled() &&
                PressReaderApplication.instance.getSessionManager().getServices(false, false).contains(this.userService) &&
                !this.userService.isSecondType()) {
            list.add(new MenuListItem(0, 0, getContext().getString(R.string.my_profile), null, new MenuListItem.ItemClickListener() {
                @Override
                public final void onItemClick(MenuListItem item, int position) {
                    menu.dismiss();
                    Context context = getContext();
                    PressReaderApplication.instance.getSharedState();
                    context.startActivity(IntentFactory.newsfeedIntent(ArticleHtmlController.ViewMode.Profile));
                }
            }));
        }

        list.add(new MenuListItem(0, 0, getContext().getString(R.string.my_account), null, new MenuListItem.ItemClickListener() {
            @Override
            public final void onItemClick(MenuListItem item, int position) {
                menu.dismiss();
                getContext().startActivity(PressReaderApplication.instance.getSharedState().accountIntent());
            }
        }));

        // Sign-out asks for confirmation first. The service is captured at tap time, so a refresh
        // that replaces userService during the dialog does not change which service is signed out.
        list.add(new MenuListItem(0, 0, getContext().getString(R.string.sign_out), null,
                new MenuListItem.ItemClickListener() {
                    @Override
                    public final void onItemClick(MenuListItem item, int position) {
                        menu.dismiss();

                        final Service currentService = userService;
                        if (currentService != null) {
                            PressReaderApplication.instance.getWidgetHelper();
                            UiHelper.createDialogBuilder(ProfileMenuItem.this.getContext())
                                    .setTitle(R.string.sign_out)
                                    .setPositiveButton(R.string.btn_yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            final ProgressDialog pd = ProgressDialog.show(getContext(), "",
                                                    PressReaderApplication.instance.getText(R.string.dlg_processing));

                                            // Unregistering runs off the UI thread while a
                                            // progress dialog blocks input. The second argument is
                                            // true for a non-default service. If no default
                                            // remains afterwards, a new default is registered.
                                            new AsyncTask<Void, Void, Void>() {
                                                @Override
                                                protected Void doInBackground(Void... params) {
                                                    try {
                                                        DeviceRegistrar downloadManager = PressReaderApplication.instance.getDownloadManager();
                                                        downloadManager.unregisterService(currentService, !currentService.isDefault());
                                                        if (ServiceRegistry.getDefault() == null) {
                                                            downloadManager.registerDefault();
                                                        }
                                                    } catch (Exception ex) {
                                                        ex.printStackTrace();
                                                    }

                                                    return null;
                                                }

                                                @Override
                                                protected void onPostExecute(Void v) {
                                                    // Nothing is touched once the hosting activity is
                                                    // finishing, because its windows are being torn
                                                    // down.
                                                    if (getContext() instanceof Activity && ((Activity) getContext()).isFinishing()) {
                                                        return;
                                                    }
                                                    if (pd.isShowing()) {
                                                        pd.dismiss();
                                                    }

                                                    // In a LocalStore context the whole activity is
                                                    // recreated to reflect the signed-out state.
                                                    // Elsewhere only this view is refreshed.
                                                    if (!(getContext() instanceof LocalStore)) {
                                                        refresh();
                                                    } else {
                                                        ((Activity) getContext()).recreate();
                                                    }
                                                }
                                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                        }
                                    }).setNegativeButton(R.string.btn_no,
                                    new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    // Same finishing-activity guard as the sign-out path, so the
                                    // dialog is not dismissed on a dying activity.
                                    if ((getContext() instanceof Activity) && ((Activity) getContext()).isFinishing()) {
                                        return;
                                    }
                                    dialog.dismiss();
                                }
                            }).show();
                        }
                    }
                }));
        // Items use the light no-icon layouts, and the popup is a fixed 240dp wide and anchored
        // under this view.
        MenuListItem.BackgroundMenuAdapter adapter = new MenuListItem.BackgroundMenuAdapter(getContext(), list);
        adapter.setLayouts(R.layout.menu_list_item_light_noicon, R.layout.menu_list_item_header_light);

        this.menu.setWidth(DisplayUtils.dpToPx(240));
        menu.setDropDownGravity(5);
        menu.setAdapter(adapter);
        menu.setAnchorView(this);
        menu.show();
    }

    private void initViews() {
        // The layout is inflated into this view itself, and the title and icon must exist before
        // refresh() writes to them.
        LayoutInflater.from(getContext()).inflate(R.layout.profile_menu_item, this);
        icon = (ImageView) findViewById(R.id.image);
        title = (TextView) findViewById(R.id.title);
        refresh();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfileMenu();
            }
        });

        // The whole item is hidden unless the account menu is enabled and the device is a tablet.
        // It is still refreshed and clickable in code.
        if (!PressReaderApplication.instance.getAppConfig().isAccountMenuEnabled() || !DisplayUtils.isTablet())
            setVisibility(View.GONE);
    }

    /**
     * An empty or null title falls back to the upper-cased sing_in string. Any other title is
     * upper-cased too.
     */
    protected void setTitle(String title) {
        if (TextUtils.isEmpty(title)) {
            this.title.setText(getResources().getString(R.string.sing_in).toUpperCase());
        } else {
            this.title.setText(title.toUpperCase());
        }
    }

    /**
     * A null bitmap falls back to the default user drawable.
     */
    private void setIcon(Bitmap img) {
        if (img == null) {
            icon.setImageResource(R.drawable.lm_user);
        } else {
            icon.setImageBitmap(img);
        }
    }

    /**
     * Resets userService, then rebuilds the title and icon from the current services. It may also
     * queue a background profile load that updates them later.
     */
    public final void refresh() {
        this.userService = null;

        PressReaderApplication.instance.getSessionManager();

        Service bestService = ServiceMonitor.getBestService();

        // A second-type best service hides the title and leaves userService null. A tap then leads
        // to the authorization screen.
        if (bestService != null && bestService.isSecondType()) {
            title.setText("");
            title.setVisibility(View.GONE);
            setIcon(null);
            return;
        } else {
            title.setVisibility(View.VISIBLE);
        }

        this.userService = ServiceRegistry.getDefault();
        String name = null;

        if (this.userService != null && this.userService.isFirstType()) {
            name = this.userService.getDisplayName();
        }
        // When the default is missing or not first type, the registry is scanned. Each first-type
        // service becomes userService, and the scan stops at the first one with a display name. If
        // none has a name, the last first-type service scanned is kept with no name.
        if (this.userService == null || !this.userService.isFirstType()) {
            for (Service service : ServiceRegistry.getAll()) {
                if (service.isFirstType()) {
                    this.userService = service;
                    if (!TextUtils.isEmpty(service.getDisplayName())) {
                        name = service.getDisplayName();
                        break;
                    }
                }
            }
        }

        // A non-first-type service never supplies a display name, so its title falls back to the
        // sign-in text.
        if (this.userService == null || !this.userService.isFirstType()) {
            name = null;
        }
        if (this.userService != null) {
            // A first-type service with no display name shows its plain name field instead.
            if (TextUtils.isEmpty(name) && userService.isFirstType())
                setTitle(userService.name);
            else {
                setTitle(name);
            }
            setIcon(this.userService.logo);
        } else {
            setTitle(null);
            setIcon(null);
        }

        // Load the social profile in the background when the signed-in service has no display name yet
        boolean shouldHaveTitle = false;
        if (this.userService != null && this.userService.isFirstType()) {
            if (TextUtils.isEmpty(name)) {
                // A load is attempted only with at least one session service, a network
                // connection, an idle session manager and a valid registry default.
                if (!PressReaderApplication.instance.getSessionManager().getServices(false, false).isEmpty()
                        && NetworkUtils.isConnected()
                        && !PressReaderApplication.instance.getSessionManager().isBusy() &&
                        ServiceRegistry.getDefault() != null && ServiceRegistry.getDefault().valid) {
                    shouldHaveTitle = true;
                }
            }
        }

        if (shouldHaveTitle) {
            // The service is captured so the task updates the one it was started for, even if a
            // later refresh changes userService.
            final Service profileService = this.userService;
            PressReaderApplication.instance.getCommonQueue().submit(new TaskExecutor.Task(
                    "ProfileMenuItem - getUserSocialProfile") {
                @Override
                public final void run() {
                    // A null profile result leaves the title and icon as they are.
                    if (WebServiceApi.getUserProfile(profileService, false) == null) {
                        return;
                    }
                    final Activity activity = (Activity) getContext();
                    if (activity == null || activity.isFinishing()) {
                        return;
                    }
                    MainHandlerHolder.initMainHandler();
                    // View changes are posted to the main thread. The activity is checked again
                    // there because it may have started finishing while the post waited.
                    MainHandlerHolder.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Activity activity = (Activity) getContext();
                            if (activity != null && !activity.isFinishing()) {
                                setTitle(profileService.getDisplayName());
                                setIcon(profileService.logo);
                                updateTitleVisibility();
                            }
                        }
                    });
                }
            });
        }

        updateTitleVisibility();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listener registration is tied to window attachment, so a detached view gets no service
        // callbacks and is not held by the session manager.
        PressReaderApplication.instance.getSessionManager().removeListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        PressReaderApplication.instance.getSessionManager().addListener(this);
    }

    @Override
    public final void onServicesChanged() {
        // The refresh is posted to the view's message queue, so it runs on the UI thread whichever
        // thread delivers the callback.
        post(new Runnable() {
            @Override
            public final void run() {
                ProfileMenuItem.this.refresh();
            }
        });
    }
}
