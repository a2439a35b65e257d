/*
 * A LinearLayout that inflates a shared frame holding a progress bar, empty hint, a toolbar title
 * and a see-all control, plus a root container for the list that subclasses inflate. It reads the
 * toolbar attributes from ListLayoutType and keeps the state that ListLayout drives: initHeight,
 * hideWhenEmpty, pendingHide and the current load task.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.TaskExecutor;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class ListLayoutBase extends LinearLayout {

	protected final ProgressBar progressBar;
	protected final TextView emptyHint;
	protected final TextView titleView;
	protected final View seeAllLayout;
	protected final View toolbarTitle;
	protected final TextView seeAllText;
	protected TaskExecutor.Task loadTask;
	protected int initHeight;
	/**
	 * Static, so one queue is shared by every instance and their loads run through it together.
	 */
	protected static TaskExecutor loadQueue = new TaskExecutor("ListLayoutBase");
	protected boolean hideWhenEmpty;
	/**
	 * Set when a collapse starts for an empty adapter and cleared once the layout is shown again.
	 */
	protected boolean pendingHide;

	public ListLayoutBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.list_layout, this);

		progressBar = (ProgressBar) findViewById(R.id.status);
		final ProgressBar pb = progressBar;
		pb.setVisibility(View.GONE);
		emptyHint = (TextView) findViewById(R.id.txtEmptyHint);
		emptyHint.setVisibility(View.GONE);
		titleView = (TextView) findViewById(R.id.title);
		seeAllLayout = findViewById(R.id.seeAllLayout);
		seeAllText = (TextView) findViewById(R.id.txtSeeAll);
		// Uppercased with the default locale.
		seeAllText.setText(context.getString(R.string.see_all).toUpperCase());
		// 15 sp on tablets and 12 sp otherwise.
		seeAllText.setTextSize(TypedValue.COMPLEX_UNIT_SP, ( DisplayUtils.isTablet() ? 15 : 12));

		toolbarTitle = findViewById(R.id.toolbarTitle);
		toolbarTitle.setVisibility(View.GONE);
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs,
					R.styleable.ListLayoutType);
			boolean topToolbarVisible = a.getBoolean(
					R.styleable.ListLayoutType_toolbarTopVisible, false);
			toolbarTitle.setVisibility(topToolbarVisible ? View.VISIBLE
					: View.GONE);
			titleView.setText(a.getText(R.styleable.ListLayoutType_toolbarTopTitle));
			a.recycle();
		}
	}
	
	public int getInitHeight() {
		return initHeight;
	}

	public void setTitle(String title) {
		final TextView v = titleView;
		v.setText(title);
		// The toolbar is hidden for a null or empty title, while the resource overload below
		// always shows it.
		toolbarTitle.setVisibility(TextUtils.isEmpty(title) ? View.GONE
				: View.VISIBLE);
	}

	public void setTitle(int resId) {
		final TextView v = titleView;
		v.setText(resId);
		toolbarTitle.setVisibility(View.VISIBLE);
	}

	/**
	 * Stored in initHeight so ListLayout can reapply it after a collapse; the view must already
	 * have layout params.
	 */
	public void setHeight(int height) {
		initHeight = height;
		getLayoutParams().height = initHeight;
		requestLayout();
	}

	public void setToolbarTitleMarginLeft(int marginLeft) {
		// The toolbar's layout params must be RelativeLayout.LayoutParams, otherwise this cast
		// throws.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toolbarTitle
				.getLayoutParams();
		params.leftMargin = marginLeft;
		toolbarTitle.setLayoutParams(params);
	}

	public int getToolbarHeight() {
		if (toolbarTitle.getVisibility() == View.VISIBLE) {
			// Returns the layout-param height, which can be a MATCH_PARENT or WRAP_CONTENT
			// constant rather than a pixel size.
			return toolbarTitle.getLayoutParams().height;
		} else {
			return 0;
		}
	}

	public ViewGroup getRoot() {
		return (ViewGroup) findViewById(R.id.viewRoot);
	}

	public void setEmptyHint(String hint) {
		emptyHint.setText(hint);
	}

	public void setHideWhenEmpty(boolean hideWhenEmpty) {
		this.hideWhenEmpty = hideWhenEmpty;
	}
	
	/**
	 * Applies to every child of the root, not only the current list.
	 */
	protected void setCurrentListVisibility(int visibility) {
		final ViewGroup r = getRoot();
		for (int i = 0; i < r.getChildCount(); i++) {
			r.getChildAt(i).setVisibility(visibility);
		}
	}
}
