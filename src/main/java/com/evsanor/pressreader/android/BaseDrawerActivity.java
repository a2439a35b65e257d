/*
 * Wraps every content view in a shared drawer layout, ties the action bar home button to the
 * drawers through an ActionBarDrawerToggle, and builds the common options menu. The hotspot item
 * follows the resource cache status through one listener. onCreateOptionsMenu registers it,
 * onStart registers it again once the menu exists, and onStop removes it, while changes are posted
 * back to the UI thread. confirmLargeDownload either shows a wifi-only confirmation or runs its
 * callback at once, and the paused flag and a single tracked dialog keep it from stacking dialogs
 * across pauses.
 */
package com.evsanor.pressreader.android;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.NetworkUtils;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceMonitor;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.hotzone.HotzoneController;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.textview.AdjustAlertRunnable;
import com.evsanor.pressreader.android.textview.TextViewDialog;
import com.evsanor.pressreader.android.view.DrawerLayoutEx;
import com.evsanor.pressreader.android.view.ProfileMenuItem;

/**
 * Base activity that puts every content view inside a drawer layout and keeps the hotspot menu
 * icon in step with the resource cache status.
 */
public class BaseDrawerActivity extends AuthBaseActivity {
	/**
	 * Set in onPause, cleared in onResume
	 */
	protected boolean paused;
	/**
	 * Set by the drawer toggle's first callback, cleared by its second one
	 */
	public boolean refreshOnDrawerClose;
	/**
	 * Hotspot dialog for all hotspot based actions
	 */
	public TextViewDialog hotzoneDialog;
	/**
	 * Drawer layout wrapping the content; also updates the connectivity icon
	 */
	DrawerLayoutEx drawerLayout;
	/**
	 * Drawer toggle attached to the drawer layout
	 */
	protected android.support.v7.app.ActionBarDrawerToggle drawerToggle;
	/**
	 * Action view of the profile menu item
	 */
	private ProfileMenuItem profileMenuItem;
	/**
	 * Dialog asking to confirm a large download
	 */
	private Dialog progressDialog;

	/**
	 * Null until onCreateOptionsMenu runs, or when the menu has no hotspot item; every status
	 * update checks for that.
	 */
	private MenuItem hotspotMenuItem;

	/**
	 * The same instance is added and removed each time, so removeObserver in onStop matches what
	 * was added.
	 */
	private HotzoneController.StatusListener statusListener;

    /**
     * Called when the activity is first created.
     * @param savedInstanceState Saved state or null
     */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Status changes are re-posted with runOnUiThread, so the menu item is only ever touched
		// on the UI thread, whatever thread reports the change.
		statusListener = new HotzoneController.StatusListener() {
			@Override
			public void onStatusChanged(final HotzoneController.Status status, final boolean b) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						onHotzoneStatusChanged(status, b);	
					}
				});
			}
		};
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// hotspotMenuItem exists only after the options menu is built. Before that there is
		// nothing to update, and onCreateOptionsMenu registers the observer itself.
		if (hotspotMenuItem != null) {
			PressReaderApplication.instance.getResourceCache().addObserver(statusListener);
		}
	}
	
	/**
	 * Activity {@link Activity#onPause} method overwrite
	 */
	@Override
	protected void onPause() {
		// Set before the dialog goes so confirmLargeDownload, which checks it, shows no new dialog
		// from here until onResume.
		paused = true;
		// The large-download dialog is dropped on pause, not kept. Its callback does not run when
		// it is dismissed this way.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onPause();
	}
	
	/**
	 * Activity {@link Activity#onStop()} method overwrite
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Removed in every onStop. onStart adds it back only once the menu exists.
		PressReaderApplication.instance.getResourceCache().removeObserver(statusListener);
		
		// Released here; showHotzone builds a new one when it is needed again.
		if (hotzoneDialog != null) {
			hotzoneDialog.release();
			hotzoneDialog = null;
		}
	}
	
	/**
	 * The item is visible only when the status is not NotAvailable and the network is connected.
	 * Busy is tinted restricted, Active is tinted active, and any other status is tinted inactive.
	 * The dialog opens only when b is true and the status is Active.
	 */
	private void onHotzoneStatusChanged(HotzoneController.Status status, boolean b){
		// Status changes that arrive before the menu exists are ignored; onPrepareOptionsPanel
		// re-applies the status later.
		if( hotspotMenuItem != null ){

            MenuItem menuItem;
            if( status != HotzoneController.Status.NotAvailable && NetworkUtils.isConnected() ) {
                menuItem = hotspotMenuItem;
                Drawable drawable = getResources()
                        .getDrawable(R.drawable.i_hotspot);

				// Inactive is the default, so every status other than Busy and Active falls
				// through to it.
				int color = getResources().getColor(R.color.hotspot_inactive);
				if (status == HotzoneController.Status.Busy) {
					color = getResources().getColor(R.color.hotspot_restricted);
				} else
				if (status == HotzoneController.Status.Active) {
					color = getResources().getColor(R.color.hotspot_active);
				}
				drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				menuItem.setIcon(drawable)
						.setVisible(true);

				// Only a callback can open the dialog, because onPrepareOptionsPanel always passes
				// false.
				if (b && status == HotzoneController.Status.Active) {
					showHotzone();
				}
			}else{
                // Hidden when the status is NotAvailable or the device is offline.
                hotspotMenuItem.setVisible(false);
            }
        }
	}
	
	/**
	 * Activity {@link Activity#onPrepareOptionsPanel} method overwrite
	 */
	@Override
	protected boolean onPrepareOptionsPanel(View view, Menu menu) {
		// Re-applies the current status whenever the panel is prepared, so the icon is current
		// even if no callback fired since the menu was built.
		onHotzoneStatusChanged(PressReaderApplication.instance.getResourceCache().status, false);
		
		return super.onPrepareOptionsPanel(view, menu);
	}

	private void showHotzone(){
		// No dialog is created for a finishing activity.
		if( isFinishing() ){
			return;
		}

		// The dialog is built lazily on first use, for the service ServiceMonitor reports as best.
		if( hotzoneDialog == null ) {
            PressReaderApplication.instance.getSessionManager();
            Service service = ServiceMonitor.getBestService();
			hotzoneDialog = new TextViewDialog(this, null, service );
		}else{
            PressReaderApplication.instance.getSessionManager();
            Service service = ServiceMonitor.getBestService();
            // Each dialog is tied to a service. If the best service has changed, the old dialog is
            // released and replaced before it is shown.
            if( service != hotzoneDialog.service ){
                hotzoneDialog.release();
                hotzoneDialog = new TextViewDialog(this, null, service );
            }
        }

		hotzoneDialog.showHotZone();
	}

	/** 
	 * Init Drawer layout
	 */
	protected final void initDrawer(){
		// setContentView, onPostCreate and onConfigurationChanged all call this, so the drawer is
		// created only once.
		if (drawerLayout != null)
			return;
		
		// Built once per activity by the shared state; later calls return early.
		drawerLayout = PressReaderApplication.instance.getSharedState().createDrawerLayout(this);
		// Goes to super because this class's own override would try to put the drawer inside
		// itself.
		super.setContentView(drawerLayout);
		
		// The theme must provide a support action bar here; the home button it enables arrives in
		// onOptionsItemSelected as android.R.id.home.
		getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled( true );
		getDelegate().getSupportActionBar();

		// The two string ids are the toggle's open and close descriptions.
		drawerToggle = new android.support.v7.app.ActionBarDrawerToggle( this, drawerLayout.drawerLayout,
						R.string.btn_ok,
						R.string.btn_cancel ) {
			@Override
			public void onDrawerOpened( View drawerView ){
				super.onDrawerOpened(drawerView);
				// Stays true until the other toggle callback below clears it.
				refreshOnDrawerClose = true;
				drawerLayout.refresh();
				drawerLayout.leftMenuTooltip.display(0L);
			}
			
			@Override
			public void onDrawerClosed( View view){
				refreshOnDrawerClose = false;
				super.onDrawerClosed( view );			
			}
		};
		// The toggle becomes the drawer's listener, so it tracks drawer movement and runs the open
		// and close callbacks above.
		drawerLayout.setDrawerListener(drawerToggle);
	}
	
	@Override
	public void setContentView(View view) {
		// Subclass content always goes into the drawer's content area, never in place of the
		// window root.
		initDrawer();
		
		// Runs after initDrawer, so drawerLayout is never null here.
		drawerLayout.setContentLayout(view);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		initDrawer();
		
		drawerLayout.setContentLayout(layoutResID);
	}
	
	/**
	 * Activity {@link Activity#onCreateOptionsMenu} method overwrite
	 * @param menu
	 * Current Menu Item
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		android.support.v7.view.SupportMenuInflater inflater = new android.support.v7.view.SupportMenuInflater( this );
		inflater.inflate( R.menu.base_menu, menu );

		MenuItem item = menu.findItem( R.id.menu_connectivity );
		// Null when no content view has been set yet; the connectivity icon is then not bound.
		if( drawerLayout != null ) {
			drawerLayout.setConnectivityIcon( item );
		}

		// Null when the inflated menu has no hotspot item, which leaves onHotzoneStatusChanged
		// with nothing to do.
		hotspotMenuItem = menu.findItem(R.id.menu_hotzone);
		
		// Reset first, so a menu without a profile item leaves no stale reference for
		// refreshProfileMenu.
		profileMenuItem = null;
		MenuItem menuItem3 = menu.findItem( R.id.menu_profile );
		if( menuItem3 != null ) {
			// Throws ClassCastException unless the returned view is a ProfileMenuItem.
			profileMenuItem = (ProfileMenuItem) android.support.v4.view.MenuItemCompat.getActionView( menuItem3 );
			
			if( !PressReaderApplication.instance.getAppConfig().isProfileEnabled() ) {
				menuItem3.setVisible(false);
			}
		}

		// Registered here because onStart skipped registration while the menu did not exist yet.
		PressReaderApplication.instance.getResourceCache().addObserver(statusListener);
		
		// The exit item shows only on tablets, and only when the sdk_exit_button resource is true.
		if (getResources().getBoolean(R.bool.sdk_exit_button) && DisplayUtils.isTablet()) {
			MenuItem mi = menu.findItem( R.id.menu_exit );
			if( mi != null ) {
				mi.setVisible( true );
			}
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Activity {@link Activity#onResume} method overwrite
	 */
	@Override
	protected void onResume() {
		// Cleared before super.onResume, so anything that runs during resume can show the
		// large-download dialog again.
		paused = false;
		super.onResume();
		// Refreshed on every resume. Before the menu exists this does nothing.
		refreshProfileMenu();
	}

	/**
	 * Refreshes the profile menu item
	 */
	protected final void refreshProfileMenu(){
		if( profileMenuItem != null ){
			profileMenuItem.refresh();
		}
	}

	/**
	 * Activity {@link Activity#onPostCreate} method overwrite
	 */
	@Override
	protected void onPostCreate( Bundle savedInstanceState ) {
		super.onPostCreate( savedInstanceState );
		// Guarantees drawerToggle exists even if the subclass never set a content view, before
		// syncState reads it.
		initDrawer();
		// Brings the home indicator in line with the drawer state the layout restored.
		drawerToggle.syncState();
	}

	/**
	 * Activity {@link Activity#onConfigurationChanged} method overwrite
	 */
	@Override
	public void onConfigurationChanged( Configuration newConfig ){
		super.onConfigurationChanged( newConfig );
		// Same guarantee as in onPostCreate, since the toggle must receive the new configuration.
		initDrawer();
		drawerToggle.onConfigurationChanged( newConfig );

		// A showing hotspot dialog is given to AdjustAlertRunnable on the main handler 250 ms after
		// the change. initMainHandler runs first, before mainHandler is used.
		if( hotzoneDialog != null && hotzoneDialog.isShowing() ) {
			MainHandlerHolder.initMainHandler();
			MainHandlerHolder.mainHandler.postDelayed(new AdjustAlertRunnable( hotzoneDialog ), 250L);
		}
	}

	/**
	 * Activity {@link Activity#onOptionsItemSelected} method overwrite
	 * @param item | Current Menu item
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ){
		// Home is consumed only when a drawer's lock mode is LOCK_MODE_UNLOCKED, and the end side
		// is checked first. Otherwise the item falls through to the checks below and to super.
		if( item != null && item.getItemId() == android.R.id.home ) {
			// Example: with both drawers unlocked and open, the first tap closes only the end
			// drawer, and the next tap closes the start one.
			if (drawerLayout.drawerLayout.getDrawerLockMode(Gravity.END) == DrawerLayout.LOCK_MODE_UNLOCKED && drawerLayout.drawerLayout.isDrawerOpen(Gravity.END)) {
				drawerLayout.drawerLayout.closeDrawer(Gravity.END);
				return true;
			} else if (drawerLayout.drawerLayout.getDrawerLockMode(Gravity.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
				if (drawerLayout.drawerLayout.isDrawerOpen(Gravity.START)) {
					drawerLayout.drawerLayout.closeDrawer(Gravity.START);
				} else {
					DrawerLayout dl = drawerLayout.drawerLayout;
					final int gravity = Gravity.START;
					// An unlocked start side must have a drawer view, or this throws.
					dl.openDrawer(gravity);
				}
				return true;
			}
		}

		if( item.getItemId() == R.id.menu_connectivity ) { //Connectivity icon
			
			// Offline: the dialog offers OK or the system wireless settings.
			if( !NetworkUtils.isConnected() ) {
				new android.support.v7.app.AlertDialog.Builder( this )
						.setTitle( R.string.error_problem_internet_connection )
						.setMessage( R.string.error_connection )
						.setCancelable( true )
						.setPositiveButton( R.string.btn_ok,  new OkDismissListener(this) )
						.setNeutralButton( R.string.main_settings, new WirelessSettingsClickListener(this) )
						.show();
			} else {
				// Checked only while the device is online.
				Service service = ServiceRegistry.getDefault();
				// A missing service, or an invalid one of the second type, gets the
				// reset-activation prompt. Any other invalid service gets the sign-in prompt. A
				// valid one only refreshes the icon.
				if( service == null || !service.valid ){
					if( service == null || service.isSecondType() ) {
						new android.support.v7.app.AlertDialog.Builder( this )
								.setTitle( R.string.error_access_account )
								.setMessage( R.string.error_please_reset_activation )
								.setCancelable( true )
								.setOnCancelListener( new ResetPromptCancelListener(this) )
								.setNegativeButton( R.string.btn_cancel, new CancelDismissListener(this) )
								.setPositiveButton( R.string.reset_activation, new ResetActivationClickListener( this, service ) )
								.show();
					} else {
						new android.support.v7.app.AlertDialog.Builder( this )
								.setTitle( R.string.error_access_account )
								.setMessage( R.string.error_auhtorize_one_more_time )
								.setCancelable( true )
								.setOnCancelListener( new DismissOnCancelListener(this) )
								.setNegativeButton( R.string.btn_cancel, new CancelClickListener(this) )
								.setPositiveButton( R.string.sing_in, new SignInClickListener(this))
								.show();
					}
				} else if( drawerLayout != null ) {
					drawerLayout.setConnectivityIconVisibility();
				}
			}
		} else if( item.getItemId() == R.id.menu_hotzone ) {
			// Opens the dialog whatever the current status, unlike status callbacks, which open it
			// only when Active.
			showHotzone();
		} else if( item.getItemId() == R.id.menu_exit ) {
			// Exit is only requested by sending a PR.SDK_EXIT_APP intent; this method does not
			// finish the activity.
			android.support.v4.content.LocalBroadcastManager.getInstance(this).sendBroadcast( new Intent( "PR.SDK_EXIT_APP" ) );
		}
		
		// super runs even for items handled above, and its answer is what is returned for them.
		return super.onOptionsItemSelected( item );
	}

	/**
	 * Set ActionBar overlay method
	 * @param isOverlay | Flag 
	 */
	public void setActionBarOverlay( boolean isOverlay ){
		// Insets are computed before the overlay mode is switched. Only insets.top is applied, as
		// the drawer's top padding.
		Rect insets = computeContentInsets( isOverlay );
		if( isOverlay ){
			getDelegate().getSupportActionBar().show();
		}else{
			getDelegate().getSupportActionBar().hide();
		}
		// Only the top padding changes; the other insets are ignored.
		drawerLayout.setPaddingTop(insets.top);
	}
	
	/**
	 * Compute the content insets; subclasses may override
	 * @param isOverlay | Flag 
	 * @return Instance of {@link android.graphics.Rect}
	 */
	protected Rect computeContentInsets( boolean isOverlay ){
		// All insets are 0, so the top padding stays 0 unless a subclass overrides this.
		return new Rect();
	}

	/**
	 * Shows a dialog confirming a large download; runs the callback directly when no dialog is shown
	 * @param callback | Downloading callback
	 * @return true if the dialog was shown
	 */
	public final boolean confirmLargeDownload( final Runnable callback ) {
		// The do/while(false) is a single pass, so any break skips the dialog. While result stays
		// false, the callback runs at once on the caller's thread.
		boolean result = false;
		do {
			// Finishing, paused, or a dialog already showing means no new dialog, and the callback
			// runs immediately.
			if( isFinishing() || paused || (progressDialog != null && progressDialog.isShowing()) ) {
				break;
			}
			
			// A dialog that exists but is no longer showing is discarded before the checks go on.
			if( progressDialog != null ) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// When mobile downloads are allowed in the config, no confirmation is asked.
			if( PressReaderApplication.instance.getAppConfig().isMobileDownloadAllowed() ){
				break;
			}
			
			// getNetworkInfo(TYPE_MOBILE) returns null on devices without mobile networking, which
			// the next check uses.
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService( Context.CONNECTIVITY_SERVICE );
			// No confirmation either when the device reports no mobile network, or when wifi-only
			// is set and there is no cellular connection.
			if( cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE ) == null || (PressReaderApplication.instance.getSettings().isDataAccessWifi() && !NetworkUtils.isCellularConnected()) ) {
				break;
			}

			LayoutInflater layoutInflater = LayoutInflater.from(this);
			View dialogView = layoutInflater.inflate(R.layout.download_using_wifi_only, null);
			final CheckBox checkbox = (CheckBox) dialogView.findViewById(R.id.checkbox);
			// Starts from the stored preference. The proceed listener compares the checkbox
			// against this same value.
			checkbox.setChecked(PressReaderApplication.instance.getSettings().isDataAccessWifi());

			// The dialog is themed with the light theme, not with the activity's own theme.
			ContextThemeWrapper context = new ContextThemeWrapper(this, R.style.Theme_Pressreader_Light);

			// Not cancelable and with no negative button, so it closes through proceed or through
			// dismissal in onPause.
			android.support.v7.app.AlertDialog.Builder dlgBuilder = new android.support.v7.app.AlertDialog.Builder(context)
					.setCancelable(false)
					.setTitle(R.string.downloading_large_file)
					.setView(dialogView)
					.setPositiveButton(R.string.proceed, new WifiOnlyProceedListener( this, checkbox, callback) )
					;

			// Kept in progressDialog so onPause can dismiss it; the callback then never runs.
			progressDialog = dlgBuilder.create();
			progressDialog.show();

			// From here the callback is only handed to the proceed listener and does not run on
			// this call.
			result = true;
		}
		while(false);

		if (!result) {
			// Runs synchronously, so the caller's work happens before this method returns false.
			callback.run();
		}
		
		return result;
	}
}
