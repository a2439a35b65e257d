/*
 * Gives screens a toolbar whose title, close button and single action item are wired up once
 * initToolbar has run. It sizes the window to at most 600 dp wide and, after layout, to its
 * content through a chain of three overridable hooks. Alongside that come helpers that measure the
 * toolbar and views, one tracked progress dialog, OK alerts, and copying view values into
 * registered form fields. Permission results reach subclasses only through restoreExtras.
 */
package com.evsanor.pressreader.android;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.evsanor.pressreader.android.core.UiHelper;
import com.evsanor.pressreader.android.registration.RegistrationField;

import java.util.Hashtable;

/**
 * Dialog-styled screen with a toolbar: its title, a close button and an action button, a window
 * sized to its content, progress and error dialogs, and the form fields it reads.
 */
public class BaseActivity extends PermissionHelper {
    /**
     * Form fields of the screen, by view id
     */
    public final SparseArray<RegistrationField> formFields = new SparseArray<>();
    protected Toolbar toolbar;
    /**
     * Kept so that a title set before initToolbar is applied once the toolbar arrives.
     */
    private CharSequence dialogTitle;
    private MenuItem actionButton;
    private ProgressDialog progressDialog;

    @Override
    protected final void onPermissionsChecked(Hashtable<String, Integer> permissions) {
        restoreExtras(permissions);
    }

    /**
     * Called with the answered permissions and their grant results
     */
    protected void restoreExtras(Hashtable<String, Integer> extras) {
    }

    public void initToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
        // Applies a title that setTitleText stored before the toolbar existed.
        if (toolbar != null && dialogTitle != null) {
            toolbar.setTitle(dialogTitle);
        }
        View close = findViewById(R.id.dialog_close);
        // The close button is optional; layouts without dialog_close get no handler.
        if (close != null) {
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }
    }

    /**
     * The title shows in the toolbar once there is one, else in the window
     */
    public void setTitleText(String title) {
        // Stored even when the toolbar is set, so a later initToolbar with a new toolbar shows the
        // same title.
        dialogTitle = title;
        if (toolbar != null) {
            toolbar.setTitle(title);
        } else {
            setTitle(title);
        }
    }

    public void setToolbarTitle(String title) {
        setTitleText(title);
    }

    public void setDialogTitle(String title) {
        setTitleText(title);
    }

    /**
     * Shows the text as the toolbar's action; tapping it runs {@link #processPayment()}
     */
    public void setActionButtonText(String text) {
        // Does nothing until initToolbar has supplied a toolbar, so call it after that.
        if (toolbar == null) {
            return;
        }
        // The item is added only once; later calls just retitle it, so the toolbar never holds two
        // action items.
        if (actionButton == null) {
            actionButton = toolbar.getMenu().add(Menu.NONE, Menu.FIRST, Menu.NONE, text);
            actionButton.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    // Other menu items are left unhandled by returning false.
                    if (item != actionButton) {
                        return false;
                    }
                    processPayment();
                    return true;
                }
            });
        } else {
            actionButton.setTitle(text);
        }
    }

    protected void processPayment() {
    }

    /**
     * The close button's action
     */
    public void onClose() {
        finish();
    }

    public void setupDialog() {
        setupWindow();
    }

    /**
     * The window takes the screen's width, at most 600 dp, and the height its content needs
     */
    public void setupWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 1080 px wide at density 2.0 gives min(1080, 1200) = 1080. 2560 px at density
        // 1.5 gives min(2560, 900) = 900.
        params.width = Math.min(metrics.widthPixels, (int) (600 * metrics.density));
        getWindow().setAttributes(params);
        updateWindowSize();
    }

    /**
     * Resizes the window after the next layout pass, when the views have their sizes
     */
    public void updateWindowSize() {
        // Posting to the decor view defers the resize until after the pending layout pass, when
        // view heights are known.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A window that is already finishing is not resized.
                if (isFinishing()) {
                    return;
                }
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                // The hooks get a copy of the attributes, and a change takes effect only when a
                // hook passes it to setAttributes.
                params.copyFrom(getWindow().getAttributes());
                sizeWindowToContent(params, getResources().getDisplayMetrics());
            }
        });
    }

    public void adjustWindowSize() {
        updateWindowSize();
    }

    /**
     * Sets the window's size from its content. Screens override this hook under one of its three
     * names: sizeWindowToContent, adjustWindowSize or resizeWindow.
     */
    public void sizeWindowToContent(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // Each name calls the next, so overriding one of them replaces everything below it in the
        // chain.
        adjustWindowSize(params, metrics);
    }

    public void adjustWindowSize(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        resizeWindow(params, metrics);
    }

    public void resizeWindow(WindowManager.LayoutParams params, DisplayMetrics metrics) {
        // By default the window simply wraps its content.
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getWindow().setAttributes(params);
    }

    public int getHeaderHeight() {
        // An INVISIBLE toolbar still counts, since it keeps its height; only GONE or a missing
        // toolbar gives 0.
        return toolbar != null && toolbar.getVisibility() != View.GONE ? toolbar.getHeight() : 0;
    }

    public int getToolbarHeight() {
        return getHeaderHeight();
    }

    public int getViewHeight(int id) {
        View view = findViewById(id);
        // Returns 0 for a missing or GONE view, matching getHeaderHeight.
        return view != null && view.getVisibility() != View.GONE ? view.getHeight() : 0;
    }

    public int getViewMargins(int id) {
        View view = findViewById(id);
        // Views whose layout params carry no margins add 0.
        if (view != null && view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            return lp.topMargin + lp.bottomMargin;
        }
        return 0;
    }

    /**
     * Height the window adds around the content: the toolbar and the window frame's padding
     */
    public int getExtraHeight() {
        View decor = getWindow().getDecorView();
        return getHeaderHeight() + decor.getPaddingTop() + decor.getPaddingBottom();
    }

    public void showProgress() {
        // Any earlier dialog is dismissed first, so only one progress dialog is ever tracked and
        // hideProgress can close it.
        hideProgress();
        progressDialog = UiHelper.showProgressDialog(this, "", getString(R.string.dlg_processing), true, false);
    }

    public void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void showError(String message) {
        showAlert(getString(R.string.error_dialog_title), message, null);
    }

    /**
     * Shows a message with an OK button; onDismiss, if given, runs once the dialog is gone
     */
    public void showAlert(String title, String message, final Runnable onDismiss) {
        // When the screen is finishing, no dialog is shown and onDismiss never runs.
        if (isFinishing()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.btn_ok, null)
                .create();
        if (onDismiss != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onDismiss.run();
                }
            });
        }
        dialog.show();
    }

    /**
     * Copies the values of the given views into their form fields
     */
    public void readTextFields(int[] ids) {
        for (int id : ids) {
            readField(id);
        }
    }

    public void readCheckBox(int id) {
        readField(id);
    }

    private void readField(int id) {
        RegistrationField field = formFields.get(id);
        // Ids with no registered field are skipped silently.
        if (field != null) {
            field.captureValue(getWindow().getDecorView());
        }
    }
}
