/*
 * Hosts a vertical RecyclerView inside the base layout's root and manages the move from a loading
 * state to a shown list. loadAdapter resets the view to its loading state and queues a task that
 * builds the adapter through an AdapterFactory, then posts setAdapter to the main handler.
 * setAdapter moves the shared data observer to the new adapter. If hideWhenEmpty is set and the
 * adapter is empty, it collapses this view with a height animation. Otherwise it restores the
 * height, fades the list in and the progress bar out, and posts hideLoadingRunnable to set the
 * final visibilities. Detaching cancels both the queued load and that runnable.
 */
package com.evsanor.pressreader.android.view;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.MainHandlerHolder;
import com.evsanor.pressreader.android.core.TaskExecutor;

public class ListLayoutRecyclerView extends ListLayoutBase {
	/**
	 * createAdapter runs inside the task queued on loadQueue, and its result is posted to the main
	 * handler before it is used.
	 */
	public static abstract class AdapterFactory {
		public abstract RecyclerView.Adapter createAdapter();
	}

	/**
	 * Taken from child 0 of the root after inflation, so the RecyclerView must be the first child
	 * the layout adds there, or the cast fails.
	 */
	private RecyclerView currentList;
	/**
	 * Layout height saved when a collapse starts, restored when a non-empty adapter arrives and
	 * initHeight is not positive.
	 */
	private int heightBeforeHide;

	public ListLayoutRecyclerView(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		// In edit mode nothing is inflated and currentList stays null.
		if (isInEditMode()) return;

		final ViewGroup root = getRoot();
		LayoutInflater.from(getContext()).inflate(R.layout.list_layout_recyclerview, root);

		currentList = (RecyclerView) root.getChildAt(0);
		currentList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
	}

	@Override
	protected void onDetachedFromWindow() {
        // Stops the load and the delayed hide so neither runs against a view that has left the
        // window.
        cancelLoad();
        MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(hideLoadingRunnable);
		super.onDetachedFromWindow();
	}

	/**
	 * Marks the task cancelled and removes it from the queue; clearing the field makes a second
	 * call do nothing.
	 */
	private void cancelLoad() {
		if(loadTask != null) {
			loadTask.cancel();
			loadQueue.cancel(loadTask);
			loadTask = null;
		}
	}

	public final void loadAdapter(final AdapterFactory adapterFactory) {
		// Any earlier load and pending hide are dropped first, so an older adapter cannot replace
		// the one requested now.
		cancelLoad();
        MainHandlerHolder.initMainHandler();
		MainHandlerHolder.mainHandler.removeCallbacks(hideLoadingRunnable);
		clearAnimation();
        currentList.clearAnimation();
        progressBar.clearAnimation();
        emptyHint.setVisibility(View.GONE);
		setCurrentListVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		loadTask = new TaskExecutor.Task("ListLayout.loadAdapterAsync") {
			// Reads the task's cancelled flag and the Activity state; the cast assumes the view's
			// context is an Activity.
			private boolean isAttached() {
				final Activity activity = (Activity)getContext();
				return !cancelled.get() && activity != null && !activity.isFinishing();
			}

			@Override
			final public void run() {
				if (!isAttached()) return;
				final RecyclerView.Adapter adapter = adapterFactory.createAdapter();
				// Checked again after createAdapter, since the load may be cancelled or the
				// Activity may finish while the adapter is built.
				if (!isAttached()) return;
                MainHandlerHolder.initMainHandler();
				MainHandlerHolder.mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// A third check on the main thread covers a cancel that lands between
						// posting and running.
						if (!isAttached()) return;
						setAdapter(adapter);
					}
				});
			}
		};
		loadQueue.submit(loadTask);
	}

	/**
	 * Only full changes, inserts and removals update the empty hint; range changes and moves leave
	 * it as it is.
	 */
	private final RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
		private void updateEmptyState() {
			final RecyclerView.Adapter adapter = getAdapter();
			if(adapter != null) {
				emptyHint.setVisibility(adapter.getItemCount() > 0 ? GONE : VISIBLE);
			}
		}

		@Override
		public final void onChanged() {
			updateEmptyState();
		}

		@Override
		public final void onItemRangeRemoved(int positionStart, int itemCount) {
			updateEmptyState();
		}

		@Override
		public final void onItemRangeInserted(int positionStart, int itemCount) {
			updateEmptyState();
		}
	};

	/**
	 * Posted 600 ms after setAdapter, after the 500 ms progress fade and the 400 ms list fade. It
	 * sets the same end state as the fade-in listener, so that state is reached even if that
	 * listener does not fire.
	 */
	private final Runnable hideLoadingRunnable = new Runnable() {
		@Override
		public void run() {
			progressBar.setVisibility(View.GONE);
			final RecyclerView.Adapter adapter = getAdapter();
			if (adapter != null && adapter.getItemCount() == 0) {
				emptyHint.setVisibility(View.VISIBLE);
			} else {
				emptyHint.setVisibility(View.GONE);
			}
			setCurrentListVisibility(View.VISIBLE);
		}
	};

	public RecyclerView getCurrentList() {
		return currentList;
	}

	public RecyclerView.Adapter getAdapter() {
		return currentList.getAdapter();
	}

	/**
	 * The observer is taken off the old adapter before being added to the new one, so only the
	 * current adapter drives the empty hint.
	 */
	public void setAdapter(final RecyclerView.Adapter adapter) {
		if(getAdapter() != null) {
			getAdapter().unregisterAdapterDataObserver(dataObserver);
		}
		currentList.setAdapter(adapter);
		if(adapter != null) {
			adapter.registerAdapterDataObserver(dataObserver);
		}

		final RecyclerView.Adapter check = getAdapter();
		if (hideWhenEmpty && (check == null || check.getItemCount() == 0)) {
			// The height is saved only on the first collapse, so a second empty adapter during a
			// pending hide does not save the shrunken height.
			if (!pendingHide) heightBeforeHide = getLayoutParams().height;
			pendingHide = true;
			final Animation animation = new Animation() {
				private final int initialHeight = getMeasuredHeight();
				// Height applied if the collapse is cancelled: initHeight when positive, otherwise
				// the current layout height.
				private final int targetHeight = initHeight <= 0 ? getLayoutParams().height : initHeight;

				@Override
				public boolean willChangeBounds() {
					return true;
				}

				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t) {
					if (interpolatedTime == 1.f) {
						setVisibility(View.GONE);
						// At the end the view is GONE and left at height 1.
						getLayoutParams().height = 1;
					} else {
						// For example, initialHeight 300 at interpolatedTime 0.5 gives 300 - 150 =
						// 150.
						getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					}
					requestLayout();
				}

				@Override
				public void cancel() {
					setVisibility(View.GONE);
					getLayoutParams().height = targetHeight;
					requestLayout();
					super.cancel();
				}
			};
			animation.setDuration(500);
			setAnimation(animation);
		} else {
			// A non-empty adapter undoes an earlier collapse: the view is shown again and, without
			// a fixed initHeight, gets back its saved height.
			if (hideWhenEmpty && pendingHide) {
				pendingHide = false;
				setVisibility(View.VISIBLE);
				if (initHeight <= 0) {
					getLayoutParams().height = heightBeforeHide;
					requestLayout();
				}
			}

			if (initHeight > 0) {
				setHeight(initHeight);
			}

			final AlphaAnimation an1 = new AlphaAnimation(0, 1); //fade in
			an1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					progressBar.setVisibility(View.GONE);
					final RecyclerView.Adapter adapter = getAdapter();
					if (adapter != null && adapter.getItemCount() == 0) {
						emptyHint.setVisibility(View.VISIBLE);
					} else {
						emptyHint.setVisibility(View.GONE);
					}
					setCurrentListVisibility(View.VISIBLE);
				}
			});
			an1.setDuration(400);
			currentList.setAnimation(an1);

			final AlphaAnimation an2 = new AlphaAnimation(1, 0); //fade out
			an2.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					progressBar.setVisibility(View.GONE);
				}
			});
			an2.setDuration(500);
			progressBar.setAnimation(an2);
            MainHandlerHolder.initMainHandler();
			MainHandlerHolder.mainHandler.postDelayed(hideLoadingRunnable, 600);
		}
	}

	/**
	 * The wrapper marks seeAllText pressed and passes it, not the clicked layout, to the listener;
	 * a null listener hides the see-all layout.
	 */
	public void setOnSeeAllClickListener(final OnClickListener listener) {
		seeAllLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					seeAllText.setPressed(true);
					listener.onClick(seeAllText);
				}
			}
		});

		seeAllLayout.setVisibility(listener == null ? GONE : VISIBLE);
	}
}
