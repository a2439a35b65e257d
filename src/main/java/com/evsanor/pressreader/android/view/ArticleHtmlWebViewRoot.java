/*
 * Hosts the article web view and runs its fade-in and fade-out transitions against a secondary
 * view, relaying controller events to an ArticleCallbacks listener. attachArticle must run first,
 * since it creates the ArticleHtmlController that the show, hide and scheduling methods read. The
 * show methods load a view mode into the controller and fade this layout in. hideArticle fades it
 * back out after a short delay. The volatile showing and hiding flags keep the two transitions
 * from overlapping. Tooltip placement uses tooltipElements: the controller reports it, a 7-second
 * timer on the main handler can request it, and the ToolTipController reads it when binding.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.BaseDrawerActivity;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.config.AppPreferences;
import com.evsanor.pressreader.android.core.layout.Article;
import com.evsanor.pressreader.android.core.layout.Issue;
import com.evsanor.pressreader.android.core.mylibrary.MyLibraryItem;
import com.evsanor.pressreader.android.search.SearchLayout;
import com.evsanor.pressreader.android.search.SearchDatabase.SearchQuery;
import com.evsanor.pressreader.android.textview.ArticleHtmlController;
import com.evsanor.pressreader.android.textview.ArticleHtmlController.TooltipElements;
import com.evsanor.pressreader.android.tooltips.ToolTipController;
import com.evsanor.pressreader.android.tooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ArticleHtmlWebViewRoot extends LinearLayout implements ArticleHtmlController.ViewListener {

	/**
	 * Listener for article events. Only onReady must be implemented; every other callback defaults
	 * to a no-op.
	 */
	public static abstract class ArticleCallbacks {

		public abstract void onReady();

	     public void onShow(Article article, boolean immediate, boolean preserveIssueList) {}
	     
	     public void onMessage(String message){}

	     public void onProgress(String articleId, int pageCount) {}

	     public void onNamedValue(String articleId, String value) {}

	     public void onHide() {}

	     public void onResume2() {}

	     public void onClose() {}
	}

	/**
	 * Wrapper inflated from the layout in the constructor; it holds the ArticleHtmlController once
	 * attachArticle has run.
	 */
	private ArticleHtmlWebView webView;
	/**
	 * Created on the constructing thread; onVisibilityToggled posts its immersive-mode changes
	 * through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Cleared in onDetachedFromWindow, so every callback site null-checks it first.
	 */
	public ArticleCallbacks listener;
	/**
	 * Shown beneath this layout while it fades out, and set INVISIBLE once a fade-in ends.
	 */
	private ViewGroup secondaryView;
	/**
	 * True from the start of showView until its fade-in ends; read together with hiding to reject
	 * overlapping transitions.
	 */
	private volatile boolean showing;
	/**
	 * True from hideArticle until its runnable finishes (immediate) or its fade-out ends.
	 */
	private volatile boolean hiding;
	private ToolTipController tooltips;
	private TooltipElements tooltipElements;
	/**
	 * The pending 7-second tooltip check, replaced on each getTooltipElements call and removed on
	 * detach.
	 */
	private Runnable tooltipTimeout;
	private Runnable hideRunnable;
	private SearchLayout searchLayout;

	public ArticleHtmlWebViewRoot(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Webview implementation
		final View v = LayoutInflater.from(getContext()).inflate(R.layout.article_view_html, this, true);
		webView = (ArticleHtmlWebView) v.findViewById(R.id.articleHtmlWebView);
		v.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// Tooltips
		tooltips = new ToolTipController((Activity)getContext(), LayoutInflater.from(getContext()).inflate(R.layout.tooltip_sf, null)) {
			@Override
			protected void bindContent(View layout) {
				List<Rect> OnScreenAreas = new ArrayList<Rect>();
				// Action bar height minus 5dp in pixels, used as the top edge of the tooltip area.
				final int actionBarHeight = (int) (getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material) - 5 * DisplayUtils.density);

				ToolTipView tipExpandGestures = (ToolTipView) layout.findViewById(R.id.tipsExpandGesture);
				ToolTipView tipActionMenu = (ToolTipView) layout.findViewById(R.id.tipsActionMenu);
				ToolTipView tipBookmarks = (ToolTipView) layout.findViewById(R.id.tipsBookmark);
				ToolTipView tipSwitch = (ToolTipView) layout.findViewById(R.id.tipsSwitch);

				// Set each tip's message and show it only if it is still tracked
				tipActionMenu.getTextView().setText(R.string.tips_sf_action_menu);
				// Each tip is visible only while its key is still in trackedItems, so keys that
				// updateContent removes hide their tips.
				tipActionMenu.setVisibility(trackedItems.contains("smartflow_action_menu_invisibility") ? View.VISIBLE : View.GONE);
				tipBookmarks.getTextView().setText(R.string.tips_sf_bookmark);
				tipBookmarks.setVisibility(trackedItems.contains("smartflow_bookmark_invisibility") ? View.VISIBLE : View.GONE);
				tipExpandGestures.getTextView().setText(R.string.tips_sf_expand_gestures);
				tipExpandGestures.setVisibility(trackedItems.contains("smartflow_expand_gestures_invisibility") ? View.VISIBLE : View.GONE);
				tipSwitch.getTextView().setText(R.string.tips_sf_switch);
				tipSwitch.setVisibility(trackedItems.contains("smartflow_switch_pageview_invisibility") ? View.VISIBLE : View.GONE);

				// The placement perimeter runs from just below the action bar to the view height
				// plus a full action bar height.
				Rect perimiter = new Rect(0, actionBarHeight, getWidth(), getHeight() + getResources().getDimensionPixelOffset(R.dimen.abc_action_bar_default_height_material));
				// A zero-size anchor point 5dp in from the right edge at actionBarHeight. With
				// width 1080 and density 3, that gives left = right = 1065.
				Rect area = new Rect((int) (getWidth() - 5 * DisplayUtils.density), actionBarHeight, 0, 0);
				area.right = area.left;
				area.bottom = area.top;

				tipSwitch.setArrowVisibility(true, false, false, true);

				// Adds a 120dp square at the bottom-left corner of the perimeter to the area list
				// passed to every placeTip call below.
				OnScreenAreas.add(new Rect(0, (int) (perimiter.bottom - 120 * DisplayUtils.density), (int) (120 * DisplayUtils.density), perimiter.bottom));

				tipActionMenu.placeTip(OnScreenAreas, area, perimiter);

				// Tries each bookmark rect in turn and stops at the first one after which the tip
				// is visible.
				for (Rect rect : tooltipElements.bookmarkRects) {
					tipBookmarks.placeTip(OnScreenAreas, rect, perimiter, new ToolTipView.Placement[]{ToolTipView.Placement.Left, ToolTipView.Placement.Right});
					if (tipBookmarks.getVisibility() == View.VISIBLE) {
						break;
					}
				}

				for (Rect rect : tooltipElements.readMoreRects) {
					tipExpandGestures.placeTip(OnScreenAreas, rect, perimiter, new ToolTipView.Placement[]{ToolTipView.Placement.TopEnd, ToolTipView.Placement.BottomEnd});
					if (tipExpandGestures.getVisibility() == View.VISIBLE) {
						break;
					}
				}
			}

			@Override
			protected void updateContent() {
				PressReaderApplication.instance.getSettings();
				// Adds unseen tip keys to trackedItems before pruning them, so the removals below
				// only drop tips that cannot apply to the current state.
				AppPreferences.addUnseenTips(trackedItems, ArticleHtmlController.INVISIBILITY_KEYS);

            // Remove tips that are currently inapplicable
				if (!getArticleController().textViewActive) {
					trackedItems.remove("smartflow_action_menu_invisibility");
				}
				if (getArticleController().viewMode != ArticleHtmlController.ViewMode.SmartFlow) {
					trackedItems.remove("smartflow_switch_pageview_invisibility");
				}
				if (tooltipElements.bookmarkRects.isEmpty()) {
					trackedItems.remove("smartflow_bookmark_invisibility");
				}
				if (tooltipElements.readMoreRects.isEmpty()) {
					trackedItems.remove("smartflow_expand_gestures_invisibility");
				}
			}

			@Override
			public boolean canShow() {
				if (getVisibility() != View.VISIBLE) {
					return false;
				}

				// Tooltips also stay hidden when this layout is not VISIBLE, even if the base
				// controller would allow them.
				return !hasHostFlag() && super.canShow();
			}
		};
	}

	public ArticleHtmlWebView getArticleHtmlWebView() {
		return webView;
	}

	public ArticleHtmlController getArticleController() {
		return webView.getArticleController();
	}

	/**
	 * Detaches the shared watcher from the old search view before attaching it to the new one, so
	 * a single view feeds highlighting. Passing null only detaches.
	 */
	public void setSearchLayout(SearchLayout layout) {
		if (searchLayout != null) {
			searchLayout.getSearchView().removeTextChangedListener(searchTextWatcher);
		}

		searchLayout = layout;

		if (searchLayout != null) {
			searchLayout.getSearchView().addTextChangedListener(searchTextWatcher);
		}
	}

	private final TextWatcher searchTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (getArticleController() != null) {
				// Every keystroke re-highlights the current query text, passing 500 ms to the
				// controller.
				getArticleController().setHighlight(String.valueOf(s), 500l);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

		@Override
		public void afterTextChanged(Editable s) { }
	};

    /**
     * Used as the immediate flag when Escape closes the article; the default true skips the
     * fade-out.
     */
    private boolean myLibraryClickFinish = true;

    public void setMyLibraryClickFinish(boolean myLibraryClickFinish) {
        this.myLibraryClickFinish = myLibraryClickFinish;
    }

	@Override
	protected void onDetachedFromWindow() {
		// Cancels the scheduled tooltip work and a pending hide, and clears hiding so the flags
		// are not left set after detach.
		tooltips.cancelScheduled();
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(tooltipTimeout);
		if (hideRunnable != null) {
			removeCallbacks(hideRunnable);
			hideRunnable = null;
			hiding = false;
		}
		// Dropping the listener and secondary view here leaves later callbacks to skip the
		// listener through their null checks.
		listener = null;
		secondaryView = null;

		super.onDetachedFromWindow();
	}

	public void attachArticle(ViewGroup secondaryView, MyLibraryItem item, Issue issue, ArticleHtmlController.ViewMode viewMode) {
		this.secondaryView = secondaryView;
		// A null secondary view is replaced by an empty LinearLayout, so the animation listeners
		// can always call setVisibility on it.
		if (this.secondaryView == null) {
			this.secondaryView = new LinearLayout(getContext());
		}

		// Keep drawing caches for the fade animations
		this.secondaryView.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		getView().setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		// Create article controller for the web view
		ArticleHtmlController ahc = new ArticleHtmlController(webView.webView, item, issue, viewMode);
		// The controller reports back through this view, which is how the ViewListener methods
		// below receive events.
		ahc.viewListener = this;
		webView.setArticleController(ahc);
	}

	/**
	 * Requests a fade-out of the article. The soft keyboard is dismissed first, even when the call
	 * then returns without hiding.
	 */
	public final void hideArticle(final boolean immediate, final boolean preserveIssueList) {
		View f = ((Activity)getContext()).getCurrentFocus();
		if (f != null) {
			InputMethodManager inputManager = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(f.getWindowToken(), 0);
		}

		if (webView == null || webView.getArticleController() == null) {
			return;
		}

		// A hide or show already in progress makes this call a no-op rather than queueing it.
		if (hiding || showing) {
			return;
		}

		webView.getArticleController().onNetworkChanged(true);

		hiding = true;

		// Captures the article now, so the listener receives the article that was current when the
		// hide was requested.
		final Article article = webView.getArticleController().currentArticle;
		hideRunnable = new Runnable() {
			@Override
			public void run() {
				hideRunnable = null;
				if (listener != null) {
					listener.onShow(article, immediate, preserveIssueList);
				}

				// With immediate set, the listener is notified and the flag cleared, but this view
				// keeps its visibility and no animation runs.
				if (immediate) {
					hiding = false;
					return;
				}

				// The secondary view is made visible before the fade so it shows through as this
				// view's alpha drops from 1 to 0.
				secondaryView.setVisibility(View.VISIBLE);

				AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
				fadeOut.setDuration(500);
				fadeOut.setInterpolator(new LinearInterpolator());
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation)  {}

					@Override
					public void onAnimationRepeat(Animation animation) {}

					@Override
					public void onAnimationEnd(Animation animation) {
						hiding = false;
						// The 300 ms post delay plus the 500 ms fade means hiding stays true for
						// about 800 ms.
						getView().setVisibility(View.INVISIBLE);
						if (listener != null) {
							listener.onHide();
						}
					}
				});
				getView().clearAnimation();
				getView().startAnimation(fadeOut);
			}
		};
		// Posted on this view, so onDetachedFromWindow can remove it with removeCallbacks.
		postDelayed(hideRunnable, 300);
	}

	public final void showSmartFlow(Article article) {
		SearchQuery query = new SearchQuery();
		query.article = article;
		// SmartFlow clears the page history on every call. The other show methods clear it only
		// when the view is not already visible.
		webView.getArticleController().runJavaScript("TextViewAPI.clearHistory()");
		webView.getArticleController().showView(ArticleHtmlController.ViewMode.SmartFlow, query);
		showView();
	}

	public final void showSearch(SearchQuery query) {
		if (getView().getVisibility() != View.VISIBLE) {
			webView.getArticleController().runJavaScript("TextViewAPI.clearHistory()");
		}

		webView.getArticleController().showView(ArticleHtmlController.ViewMode.Search, query);
		showView();
	}

	public final void showProfile(SearchQuery query) {
		if (getView().getVisibility() != View.VISIBLE) {
			webView.getArticleController().runJavaScript("TextViewAPI.clearHistory()");
		}

		webView.getArticleController().showView(ArticleHtmlController.ViewMode.Profile, query);
		showView();
	}

	public final void showOpinion(String opinion) {
		if (getView().getVisibility() != View.VISIBLE) {
			webView.getArticleController().runJavaScript("TextViewAPI.clearHistory()");
		}

		SearchQuery query = new SearchQuery();
		try {
			// The opinion text is merged into an empty query. If JSONException is thrown, the
			// stack trace is printed and the view is not shown.
			webView.getArticleController().showView(ArticleHtmlController.ViewMode.Opinion, query.merge(new JSONObject().putOpt("opinion", opinion)));
			showView();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void showView() {
		// Also returns when already visible, so a show method called on a visible view only
		// changes the controller's content, and a call made during a hide is dropped.
		if (showing || hiding || getView().getVisibility() == View.VISIBLE) {
			return;
		}

		showing = true;

		webView.getArticleController().onNetworkChanged(false);

		// Made visible before the fade starts so the fade-in animates from alpha 0.
		getView().setVisibility(View.VISIBLE);
		if (listener != null) {
			listener.onHide();
		}

		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(500);
		fadeIn.setInterpolator(new LinearInterpolator());
		fadeIn.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {}

			@Override
			public void onAnimationRepeat(Animation animation) {}

			@Override
			public void onAnimationEnd(Animation animation) {
				showing = false;
				// The secondary view is hidden only after the fade ends, which keeps it visible
				// underneath throughout the transition.
				secondaryView.setVisibility(View.INVISIBLE);
				webView.getWebView().requestFocus();
			}
		});
		getView().clearAnimation();
		getView().startAnimation(fadeIn);
	}

	/**
	 * Replaces any pending JumpToPageTask on the controller's handler, so repeated calls leave
	 * only the last one scheduled. It does nothing until the content is ready.
	 */
	public final void scheduleDelayedTask(boolean fromOuterView) {
		if (webView != null && webView.getArticleController() != null) {
			ArticleHtmlController hc = webView.getArticleController();
			if (hc.contentReady) {
				if (hc.pendingRunnable != null) {
					hc.handler.removeCallbacks(hc.pendingRunnable);
				}
				hc.pendingRunnable = hc.new JumpToPageTask();
				// Calls from the outer view wait 1000 ms; other calls wait 100 ms.
				hc.handler.postDelayed(hc.pendingRunnable, fromOuterView ? 1000 : 100);
			}
		}
	}

	@Override
	public final void onVisibilityToggled(final boolean visible) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Sets immersive to true when visible and to false otherwise, posted so the change
				// runs from the handler's queue.
				if (visible) {
					((BaseDrawerActivity)getContext()).setImmersive(true);
				} else {
					((BaseDrawerActivity)getContext()).setImmersive(false);
				}
			}
		});
	}

    @Override
    public final void onJumpToPage() {
        if (webView != null) {
            webView.getArticleController();
        }
        if (listener != null) {
            listener.onClose();
        }
    }

	@Override
	public final void onModeChanged() {
		// Mode changes always fade out with preserveIssueList set.
		hideArticle(false, true);
	}

	@Override
	public final void onArticleSelected(Article article) {
		MyLibraryItem item = article.issue.library;
		// Builds the launch intent from the article's library item and adds the article's region
		// id as the issue_article_id extra.
		Intent intent = PressReaderApplication.instance.getSharedState().radioIntent(item.getTitle(), item.getYear(), item.getDateString(), item.getServiceName(), false);
		intent.putExtra("issue_article_id", article.getRegionId());
		getContext().startActivity(intent);
	}

	/**
	 * Resets tooltipElements to empty and cancels the previous timeout. When at least one key is
	 * still to be shown, it schedules the 7-second check.
	 */
	private void getTooltipElements() {
		tooltipElements = new TooltipElements();
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(tooltipTimeout);
		boolean showTooltips = false;
		for (String key : ArticleHtmlController.INVISIBILITY_KEYS) {
			if (PressReaderApplication.instance.getSettings().shouldShowTip(key)) {
				showTooltips = true;
				break;
			}
		}

		if (showTooltips) {
			tooltipTimeout = new Runnable() {
				@Override
				public void run() {
					// After 7 s, tooltips are requested only if the activity is not finishing,
					// this view is visible and the text view is active.
					if (!((Activity)getContext()).isFinishing() && getVisibility() == View.VISIBLE && getArticleController().textViewActive) {
						getArticleController().showTooltips();
					}
				}
			};
			MainHandlerHolder.initMainHandler();
			MainHandlerHolder.mainHandler.postDelayed(tooltipTimeout, 7000);
		}
	}

	@Override
	public final void onTextViewUpdated() {
		if (listener != null) {
			listener.onResume2();
		}
		getTooltipElements();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		// Display tooltips if we've been laid out
		if (changed && getView().getVisibility() == View.VISIBLE) {
			// On a layout change while visible, the elements are reset, a display is scheduled at
			// 100 ms, and getTooltipElements starts a fresh timeout.
			tooltipElements = new TooltipElements();
			tooltips.display(100);
			getTooltipElements();
		}
	}

	@Override
	public final void onBack() {
		if (listener != null) {
			listener.onReady();
		}
	}

    @Override
    public final void onTitleChanged(String message) {
        if (listener != null) {
            listener.onMessage(message);
        }
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode) {
		case KeyEvent.KEYCODE_ESCAPE:
			// Escape always consumes the key and hides with the configured immediate flag, without
			// preserving the issue list.
			hideArticle(myLibraryClickFinish, false);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onTooltipElements(final TooltipElements elements) {
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Runs from the MainHandlerHolder handler, so the elements are replaced and
				// displayed in that handler's queue order relative to the timeout.
				tooltipElements = elements;
				tooltips.display(0);
			}
		});

	}

	@Override
	public final void onCommentCountChanged(String articleId, int commentCount) {
		if (listener != null) {
			listener.onProgress(articleId, commentCount);
		}
	}

	@Override
	public final void onBookmarkChanged(String articleId, String bookmark) {
		if (listener != null) {
			listener.onNamedValue(articleId, bookmark);
		}
	}

	/**
	 * Coordinates arrive in dp and are converted to pixels. The view is moved up only when their
	 * sum reaches the visible frame height minus the action bar height.
	 */
	@Override
	public final void onActiveControlChanged(int left, int top) {
		int adjustedLeft = DisplayUtils.dpToPx(left);
		int adjustedTop = DisplayUtils.dpToPx(top);
		try {
			Rect r = new Rect();
			((Activity)getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
			int actionBarHeight = getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
			int availScreenHeight = r.bottom - r.top - actionBarHeight;
			// For example, with a frame of 1920, an action bar of 168, left 300 and top 1500 px,
			// avail is 1752. The sum 1800 is at least 1752 and top is not above it, so the top
			// becomes 1752 - 1800 = -48.
			if (adjustedLeft + adjustedTop >= availScreenHeight) {
				//Bottom position constrained, move up.
				if (adjustedTop > availScreenHeight) {
					// When top alone exceeds the available height, the top is set from the negated
					// left plus the action bar height.
					setTop(-adjustedLeft + actionBarHeight);
				} else {
					setTop(availScreenHeight - (adjustedLeft + adjustedTop));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns this layout itself, the view that is faded and whose visibility is checked
	 * throughout.
	 */
	private ViewGroup getView() {
		return this;
	}
}
