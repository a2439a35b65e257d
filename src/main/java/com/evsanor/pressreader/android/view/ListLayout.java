/*
 * A container view that inflates one of several list-like widgets into the root provided by
 * ListLayoutBase and forwards adapter, click, selection and selector calls to it, choosing the
 * call by the child's runtime type. An adapter can be set directly or produced by an AdapterLoader
 * through the shared loadQueue, with the progress bar shown until the result is posted back on the
 * main handler. Setting an adapter either collapses the whole layout when hideWhenEmpty is on and
 * the adapter is empty, or fades the list in and the progress bar out. showListRunnable is posted
 * 600 ms later and reaches the same end state.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.TaskExecutor;

import it.sephiroth.android.library.widget.HListView;
import it.sephiroth.android.library.widget.HeaderViewListAdapter;

public class ListLayout extends ListLayoutBase {
	/**
	 * Contract for custom list views that are neither AdapterView nor HListView; every dispatch
	 * method falls back to it as its last typed branch.
	 */
	public static interface ListWidget {
		void setOnItemClickListener(AdapterView.OnItemClickListener listener);
		void setSelection(int index);
		void setSelector(int resId);
		int getFirstVisiblePosition();
		void setAdapter(ListAdapter adapter);
		ListAdapter getAdapter();
	}
	
	/**
	 * Passed as the parent argument when an HListView click is forwarded to a standard
	 * AdapterView.OnItemClickListener; adapter reads and writes go to this layout, while both
	 * selection methods throw.
	 */
	final class AdapterProxy extends AdapterView {
		public AdapterProxy() {
			super(ListLayout.this.getContext());
		}

		@Override
		public Adapter getAdapter() {
			return ListLayout.this.getAdapter();
		}

		@Override
		public void setAdapter(Adapter adapter) {
			ListLayout.this.setAdapter((ListAdapter)adapter);
		}

		@Override
		public View getSelectedView() {
			throw new RuntimeException("Not implemented");
		}

		@Override
		public void setSelection(int position) {
			throw new RuntimeException("Not implemented");
		}		
	}
	
	/**
	 * Only setType creates one, through the private constructor, so delegate is null until the
	 * first setType call.
	 */
	public final class ListDelegate {
		
		private ListDelegate() {
		}

		public final void unsupported() {
			throw new RuntimeException("Not implemented. Type: " + currentListOf(ListLayout.this));
		}
		
		/**
		 * ExpandableListView is tested inside the AdapterView branch because its setAdapter needs
		 * an ExpandableListAdapter; the null passed by setType casts without error.
		 */
		public void setAdapter2(ListAdapter adapter) {
			if(currentListOf(ListLayout.this) instanceof AdapterView) {
				if(currentListOf(ListLayout.this) instanceof ExpandableListView) {
					((ExpandableListView)currentListOf(ListLayout.this)).setAdapter((ExpandableListAdapter)adapter);
				}
				else {
					((AdapterView)currentListOf(ListLayout.this)).setAdapter(adapter);	
				}
			}
			else if(currentListOf(ListLayout.this) instanceof HListView) {
				((HListView)currentListOf(ListLayout.this)).setAdapter(adapter);
			}
			else if(currentListOf(ListLayout.this) instanceof ListWidget) {
				((ListWidget)currentListOf(ListLayout.this)).setAdapter(adapter);
			}
			else {
				unsupported();
			}
		}
	}
	
	/**
	 * loadAdapter is called from the task queued on loadQueue; onFinished runs in the main-handler
	 * post, right after setAdapter has taken the result.
	 */
	public abstract static class AdapterLoader {	
		public abstract ListAdapter loadAdapter();
		public void onFinished() {}
	}	
	
	/**
	 * Stays null if the constructor returns early in edit mode, because setType is then never
	 * called.
	 */
	public ListDelegate delegate;
	
	public static View currentListOf(ListLayout l) {
		return l.currentList;
	}
	
	/**
	 * Registered on each adapter by setAdapter and unregistered by setType and setAdapter, so only
	 * the current adapter drives the empty hint.
	 */
	private final DataSetObserver adapterObserver = new DataSetObserver() {
		public void onChanged() {
			if (getAdapter() != null)
				emptyHint.setVisibility(getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
			super.onChanged();
		}
	};
	/**
	 * Repeats what the fade-in's onAnimationEnd does; removed on detach and whenever a new load or
	 * adapter starts, so a stale run cannot reveal an outdated state.
	 */
	private final Runnable showListRunnable = new Runnable() {
		@Override
		public void run() {
			progressBar.setVisibility(View.GONE);
			final Adapter adapter = getAdapter();
			if (adapter != null && adapter.getCount() == 0) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
			setCurrentListVisibility(View.VISIBLE);
			// Deferred one step: it restores a layout hidden by pendingHide and reapplies
			// initHeight, undoing the height of 1 left by the collapse animation.
			post(new Runnable() {
				@Override
				public void run() {
					if (hideWhenEmpty && pendingHide) {
						pendingHide = false;
						setVisibility(View.VISIBLE);
					}
					if (initHeight > 0) {
						setHeight(initHeight);
					}
					requestLayout();
				}
			});
		}
	};
	
	/**
	 * listType defaults to 0 when the attribute is absent or attrs is null; in edit mode no list
	 * is inflated.
	 */
	public ListLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		listType = 0;
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListLayoutType);
			listType = a.getInt(R.styleable.ListLayoutType_listType, 0);
			a.recycle();
		}
		if(isInEditMode()) {
			return;
		}
		setType(listType);
	}

	private View currentList;
	private int listType = -1;
	final AdapterProxy adapterProxy = new AdapterProxy();
	
	/**
	 * Any type outside 0 to 3 leaves resId at 0, so the two-argument overload throws.
	 */
	public void setType(final int type) {
		int resId = 0;
		// 0: list, 1: horizontal, 2: grid, 3: carousel
		switch(type) {
		case 0:
			resId = R.layout.list_layout_listview;
			break;
		case 1:
			resId = R.layout.list_layout_horizontal;
			break;
		case 2:
			resId = R.layout.list_layout_grid;
			break;
		case 3:
			resId = R.layout.list_layout_carousel;
			break;
		}
		setType(type, resId);
	}
	
	/**
	 * The old adapter is unregistered and cleared from the old child before the root is emptied;
	 * the first child of the freshly inflated layout becomes currentList.
	 */
	public void setType(final int type, final int resId) {
		if(resId <= 0) {
			throw new RuntimeException("Unknown resId");
		}
		if(currentList != null) {
			final ListAdapter oldAdapter = getAdapter();
			if (oldAdapter != null)
				oldAdapter.unregisterDataSetObserver(adapterObserver);
			delegate.setAdapter2(null);
		}
		final ViewGroup root = getRoot();
		root.removeAllViews();
		listType = type;
		LayoutInflater.from(getContext()).inflate(resId, root);
		currentList = root.getChildAt(0);
		delegate = new ListDelegate();
	}
	
	/**
	 * Cancels any queued load and the pending showListRunnable so neither touches this view after
	 * it leaves the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		cancelLoading();
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(showListRunnable);
		super.onDetachedFromWindow();
	}

	public void setOnItemClickListener(final AdapterView.OnItemClickListener listener) {
		final ListDelegate d = delegate;
		if(currentList instanceof AdapterView) {
			((AdapterView)currentList).setOnItemClickListener(listener);
		}
		else if(currentList instanceof HListView) {
			// The HListView listener type differs from AdapterView's, so the caller's listener is
			// wrapped and receives adapterProxy as its parent.
			if(listener != null) { 
				((HListView)currentList).setOnItemClickListener(new it.sephiroth.android.library.widget.AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(View v, int position, long id) {
						listener.onItemClick(adapterProxy, v, position, id);
					}				
				});
			}
		}
		else if(currentList instanceof ListWidget) {
			((ListWidget)currentList).setOnItemClickListener(listener);
		}
		else {
			d.unsupported();
		}
	}
	
	/**
	 * cancel() sets the flag that isStillValid reads, so a task already running stops at its next
	 * check; removing it from the queue covers a task that has not started yet.
	 */
	private void cancelLoading() {
		if(loadTask != null) {
			loadTask.cancel();
			loadQueue.cancel(loadTask);
			loadTask = null;
		}
	}
	
	public final void reset() {
		cancelLoading();
	}
	
	/**
	 * Hides the list and hint and shows the progress bar until the loaded adapter reaches
	 * setAdapter. A later call or reset cancels this load.
	 */
	public final void loadAdapterAsync(final AdapterLoader loader) {
		cancelLoading();
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(showListRunnable);
		clearAnimation();
		currentList.clearAnimation();
		progressBar.clearAnimation();
		emptyHint.setVisibility(View.GONE);
		setCurrentListVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		
		loadTask = new TaskExecutor.Task("ListLayout.loadAdapterAsync") {
			boolean isStillValid() {
				// The context must be an Activity, otherwise this cast throws when the task runs.
				final Activity a = (Activity) ListLayout.this.getContext();
				return !cancelled.get() && a != null && !a.isFinishing();
			}
			public void run() {
				// Validity is checked before loading, after loading and again on the main thread,
				// so a cancel or finishing activity at any stage drops the result.
				if(!isStillValid()) {
					return;
				}
				final ListAdapter adapter = loader.loadAdapter();
				if(!isStillValid()) {
					return;
				}
				MainHandlerHolder.initMainHandler();
				MainHandlerHolder.mainHandler.post(new Runnable() {
					public void run() {
						if(!isStillValid()) {
							return;
						}
						setAdapter(adapter);
						loader.onFinished();
					}
				});							
			}
		};
		loadQueue.submit(loadTask);
	}

	public View getCurrentList() {
		return currentList;
	}
	
	public int getListType() {
		return listType;
	}

	/**
	 * Header and footer wrappers are unwrapped, so callers get back the adapter they passed to
	 * setAdapter rather than the list's internal wrapper.
	 */
	public ListAdapter getAdapter() {
		final ListDelegate d = delegate;
		if(currentList instanceof AdapterView) {
			if(currentList instanceof ExpandableListView) {
				ExpandableListAdapter a = ((ExpandableListView)currentList).getExpandableListAdapter();
				if(a instanceof WrapperListAdapter) {
					return ((WrapperListAdapter)a).getWrappedAdapter();
				}
				return (ListAdapter) a;
			}
			Adapter a = ((AdapterView)currentList).getAdapter();
			if(a != null) {
				if(a instanceof WrapperListAdapter) {
					a = ((WrapperListAdapter)a).getWrappedAdapter();
				}
				// Any non-null adapter that is not a ListAdapter is reported as null.
				if(a instanceof ListAdapter) {
					a = (ListAdapter)a;
				}
				else {
					a = null;
				}
			}
			return (ListAdapter) a;
		}
		else if(currentList instanceof HListView) {
			ListAdapter a = ((HListView)currentList).getAdapter();
			// HListView wraps adapters in its own HeaderViewListAdapter, which is not the platform
			// WrapperListAdapter, so it is unwrapped separately.
			if(a instanceof HeaderViewListAdapter) {
				a = ((HeaderViewListAdapter)a).getWrappedAdapter();
			}
			return a;
		}
		else if(currentList instanceof ListWidget) {
			return ((ListWidget)currentList).getAdapter();
		}
		else {
			d.unsupported();
			return null;
		}		
	}
	
	public void setAdapter(ListAdapter adapter) {
		// The observer is moved from the old adapter to the new one before any animation choice,
		// so emptyHint keeps tracking data changes.
		if (getAdapter() !=null)
			getAdapter().unregisterDataSetObserver(adapterObserver);
		delegate.setAdapter2(adapter);
		if (adapter !=null)
			adapter.registerDataSetObserver(adapterObserver);
		MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(showListRunnable);
		clearAnimation();
		currentList.clearAnimation();
		
		final Adapter a = getAdapter();
		// Both a null adapter and an empty one collapse the layout; otherwise the fade path runs.
		if (hideWhenEmpty && (a == null || a.isEmpty())) {
			pendingHide = true;
			Animation anim = new Animation() {
				// Captured when the animation is built. Height shrinks linearly: with 300 px
				// measured and interpolatedTime 0.5, height is 300 - 150 = 150 px.
				private final int measuredHeight = getMeasuredHeight();
				// The height restored if the collapse is cancelled: initHeight when set, else the
				// layout-param height at the moment the animation was built.
				private final int initialHeight = initHeight <= 0 ? getLayoutParams().height : initHeight; 
				
				@Override
				protected void applyTransformation(float interpolatedTime,
						Transformation t) {
					// At the end the view is hidden and left 1 px high; showListRunnable or the
					// fade-in end later restores visibility and initHeight.
					if (interpolatedTime == 1) {
						setVisibility(View.GONE);
						getLayoutParams().height = 1;
					} else {
						getLayoutParams().height = measuredHeight - (int) (measuredHeight * interpolatedTime);
					}
					requestLayout();
				}
				
				@Override
				public void cancel() {
					setVisibility(View.GONE);
					getLayoutParams().height = initialHeight;
					requestLayout();
 					super.cancel();
				}

				@Override
				public boolean willChangeBounds() {
					return true;
				}
			};
			anim.setDuration(500);	
			setAnimation(anim);			
		} else {		
			// The list fades in over 400 ms and the progress bar fades out over 500 ms;
			// showListRunnable at 600 ms falls after both.
			AlphaAnimation anim = new AlphaAnimation(0f, 1f);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					progressBar.setVisibility(View.GONE);
					final Adapter adapter = getAdapter();
					if (adapter != null
							&& adapter.getCount() == 0) {
						emptyHint.setVisibility(View.VISIBLE);
					} else {
						emptyHint.setVisibility(View.GONE);
					}
					setCurrentListVisibility(View.VISIBLE);
					post(new Runnable() {
						@Override
						public void run() {
							if (hideWhenEmpty && pendingHide) {
								pendingHide = false;
								setVisibility(View.VISIBLE);
							}
							if (initHeight > 0) {
								setHeight(initHeight);
							}
							requestLayout();
						}
					});
				}
			});
			anim.setDuration(400);
			currentList.setAnimation(anim);	
			
			AlphaAnimation anim2 = new AlphaAnimation(1f, 0f);
			anim2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					progressBar.setVisibility(View.GONE);
				}
			});
			anim2.setDuration(500);
			progressBar.setAnimation(anim2);
			
			MainHandlerHolder.initMainHandler();
			MainHandlerHolder.mainHandler.postDelayed(showListRunnable, 600);
		}
	}
	
	public void setSeeAllVisibility(int visibility) {
		seeAllLayout.setVisibility(visibility);
	}
	
	public void setOnSeeAllClickListener(final View.OnClickListener listener) {
		// The see-all text is shown pressed and passed to the listener as the clicked view, not
		// seeAllLayout.
		seeAllLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(listener != null) {
					seeAllText.setPressed(true);
					listener.onClick(seeAllText);
				}
			}
		});
		// The see-all area is visible exactly when a listener is given.
		seeAllLayout.setVisibility(listener == null ? View.GONE : View.VISIBLE);
	}
	
	/**
	 * Only a ListView child is affected; other list types ignore the call.
	 */
	public void setDividerHeight(int dividerHeight) {
		if (currentList instanceof ListView) {
			((ListView) currentList).setDividerHeight(dividerHeight);
		}
	}

	public int getFirstVisiblePosition() {
		final ListDelegate d = delegate;
		if(currentList instanceof AdapterView) {
			return ((AdapterView)currentList).getFirstVisiblePosition();
		}
		if(currentList instanceof HListView) {
			return ((HListView)currentList).getFirstVisiblePosition();
		}
		else if(currentList instanceof ListWidget) {
			return ((ListWidget)currentList).getFirstVisiblePosition();
		}
		else {
			d.unsupported();
			return -1;
		}		
	}
	
	public void setPosition(int position) {
		final ListDelegate d = delegate;
		// any error while setting the selection is only logged
		try {
			if(currentList instanceof AdapterView) {
				((AdapterView)currentList).setSelection(position);
			}
			else if(currentList instanceof HListView) {
				((HListView)currentList).setSelection(position);
			}
			else if(currentList instanceof ListWidget) {
				((ListWidget)currentList).setSelection(position);
			}
			else {
				d.unsupported();
			}		
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * AbsListView is checked first, so ExpandableListView and other AbsListView children take that
	 * branch.
	 */
	public void setSelector(int resId) {
		final ListDelegate d = delegate;
		if(currentList instanceof AbsListView) {
			((AbsListView)currentList).setSelector(resId);
		}
		else if(currentList instanceof HListView) {
			((HListView)currentList).setSelector(resId);
		}
		else if(currentList instanceof ListWidget) {
			((ListWidget)currentList).setSelector(resId);
		}
		else {
			d.unsupported();
		}		
	}
	
	/**
	 * Children that are not AbsListView ignore the call without reaching unsupported().
	 */
	public void setFastScrollEnabled(boolean enabled) {
		final ListDelegate d = delegate;
		if(currentList instanceof AbsListView) {
			((AbsListView)currentList).setFastScrollEnabled(enabled);
		}
	}
}
