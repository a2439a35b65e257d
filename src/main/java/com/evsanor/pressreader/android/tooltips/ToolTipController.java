/*
 * Shows a translucent full-screen dialog whose content is the anchor view, filled by subclasses
 * through updateContent and then bindContent. display(delay) first cancels any pending delayed
 * call, then refreshes the content and either shows, dismisses or schedules a later display(0) on
 * the main handler. The dialog only appears when those hooks leave trackedItems non-empty and
 * canShow allows it. When a dialog armed by display is dismissed, whether by a tap on the anchor
 * or by a touch outside, the tracked items are passed to markTipsSeen.
 */
package com.evsanor.pressreader.android.tooltips;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.textview.TextViewDialog;

import java.util.ArrayList;
import java.util.List;

public abstract class ToolTipController {

	/**
	 * Cleared at the start of each display, so it must be refilled by the subclass hooks; the
	 * dismiss listener reads this same list when the dialog closes.
	 */
	protected final List<String> trackedItems = new ArrayList<String>();

	public ToolTipController(Activity activity, View anchorView) {
		this.dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.activity = activity;
		this.anchorView = anchorView;

		dialog.setContentView(anchorView);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setOwnerActivity(activity);
		// Clearing the flag keeps the status bar visible even though the theme is full-screen.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		anchorView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

	}

	public Dialog dialog;
	private final Activity activity;
	private View anchorView;
	/**
	 * Posted by display with a positive delay; when it runs, display(0) refreshes the content and
	 * shows the dialog.
	 */
	private final Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			display(0);
		}

	};

	protected abstract void updateContent();

	protected abstract void bindContent(View container);

	public final void display(long delay) {
		MainHandlerHolder.initMainHandler();
		// Removing the pending call first means a new display replaces an earlier delayed one
		// instead of stacking a second.
		MainHandlerHolder.mainHandler.removeCallbacks(this.hideRunnable);

		if (this.activity.isFinishing()) {
			return;
		}
		this.trackedItems.clear();
		updateContent();
		bindContent(anchorView);
		this.anchorView.requestLayout();
		if (!canShow()) {
			// The listener is cleared before dismissing, so a tip hidden because canShow is false
			// is not marked as seen.
			dialog.setOnDismissListener(null);
			if (dialog.isShowing())
				dialog.dismiss();
			return;
		}

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				PressReaderApplication.instance.getSettings().markTipsSeen(trackedItems);
			}
		});

		// A delayed call shows the dialog later through a display(0) call
		if (delay > 0) {
			MainHandlerHolder.initMainHandler();
			MainHandlerHolder.mainHandler.postDelayed(hideRunnable, delay);
		}

		// With a delay, nothing is shown now: display(500) with items only posts the runnable, and
		// display(0) shows the dialog 500 ms later. An empty list still dismisses a dialog that is
		// showing, which triggers markTipsSeen on the empty list.
		if (!this.trackedItems.isEmpty()) {
			if (!dialog.isShowing() && delay == 0) {
				dialog.show();
			}
		} else {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
		}
	}

	public final void cancelScheduled() {
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(hideRunnable);
	}

	public final boolean hasHostFlag() {
		if (this.activity instanceof BaseDrawerActivity) {
			return ((BaseDrawerActivity)this.activity).refreshOnDrawerClose;
		}
		return false;
	}

	public boolean canShow() {
		if(this.activity.isFinishing()){
			return false;
		}
		if (this.activity instanceof BaseDrawerActivity) { 
			TextViewDialog textViewDialog = ((BaseDrawerActivity)this.activity).hotzoneDialog;
			if ( textViewDialog!= null && textViewDialog.isShowing())
				return false;
		}
		
		return true;
	}
}
