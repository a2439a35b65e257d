/*
 * Shows an ExpandableListAdapter as a vertical stack of alternating children: the header of group
 * g sits at index 2g and a ListView of its children at 2g+1. Expansion state lives only in the
 * visibility of those lists. getExpandedGroup reads it back so that setAdapter and data-change
 * callbacks can rebuild with the same group open. rebuild reuses existing headers and lists,
 * retargets their adapters and trims surplus views. Clicking a header that has children opens its
 * list and closes any other open list through setGroupExpanded.
 */
package com.evsanor.pressreader.android.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AccortionListView extends LinearLayout implements ListLayout.ListWidget {

	/**
	 * setAdapter and getAdapter cast between ListAdapter and ExpandableListAdapter, so the adapter
	 * must implement both.
	 */
	private ExpandableListAdapter expandableAdapter;

	public AccortionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(LinearLayout.VERTICAL);
	}

	/**
	 * Both callbacks rebuild with the currently open group, so data changes keep the same group
	 * expanded.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {

		@Override
		public void onChanged() {
			AccortionListView.this.rebuild(getExpandedGroup());
		}

		@Override
		public void onInvalidated() {
			AccortionListView.this.rebuild(getExpandedGroup());
		}
	};

	@Override
	public ListAdapter getAdapter() {
		return (ListAdapter) this.expandableAdapter;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		// Read before removeAllViews, because the open group is known only from child visibility.
		final int expanded = this.getExpandedGroup();
		if (this.expandableAdapter != null) {
			this.expandableAdapter.unregisterDataSetObserver(dataObserver);
		}

		this.removeAllViews();
		this.expandableAdapter = (ExpandableListAdapter) adapter;

		if (this.expandableAdapter != null) {
			this.expandableAdapter.registerDataSetObserver(dataObserver);
		}
		this.rebuild(expanded);
	}

	/**
	 * Scans the odd indices: a visible list at index 3 gives group 1, and an empty layout or no
	 * visible list gives -1.
	 */
	private int getExpandedGroup() {
		int expanded = -1;
		for (int index = 1; index < this.getChildCount(); index += 2) {
			View expt = this.getChildAt(index);
			if (expt.getVisibility() == View.VISIBLE) {
				expanded = (index - 1) / 2;
				break;
			}
		}
		return expanded;
	}

	protected void rebuild(int expandGroup) {
		// -1 becomes 0, so without a previous expansion the first group opens; an index at or
		// above the group count matches no group and leaves every list hidden.
		expandGroup = Math.max(0, expandGroup);
		if (this.expandableAdapter != null) {
			// An empty group cannot be expanded: fall back to the first group with children
			if (expandGroup >= 0 && expandGroup < this.expandableAdapter.getGroupCount() && this.expandableAdapter.getChildrenCount(expandGroup) == 0) {
				expandGroup = 0;
				for (int gc = 0; gc < this.expandableAdapter.getGroupCount(); gc++) {
					if (this.expandableAdapter.getChildrenCount(gc) > 0) {
						expandGroup = gc;
						break;
					}
				}
			}
			for (int gi = 0, ci = 0; gi < this.expandableAdapter.getGroupCount(); gi++, ci += 2) {
				View gview = null;
				// The existing header is passed as the convert view; if the adapter returns a
				// different view, it replaces the old one at the same index.
				if (ci < this.getChildCount()) {
					gview = this.getChildAt(ci);
				}
				View groupView = this.expandableAdapter.getGroupView(gi, expandGroup == gi, gview, null);
				if (gview != groupView) {
					this.removeView(gview);
					this.addView(groupView, ci);
				}

				// The odd child is assumed to be a ListView. A new list gets weight 1 so an open
				// list fills the remaining height.
				ListView cview = null;
				if (ci + 1 < this.getChildCount()) {
					cview = (ListView) this.getChildAt(ci + 1);
				} else {
					cview = new ListView(this.getContext());
					cview.setDividerHeight(0);
					cview.setFastScrollEnabled(true);
					this.addView(cview, ci + 1);
					((LayoutParams) cview.getLayoutParams()).weight = 1;

				}
				// A reused list keeps its ChildListAdapter and is pointed at the group now at this
				// position, then notified.
				if (cview.getAdapter() == null) {
					cview.setAdapter(new ChildListAdapter(gi));
				} else {
					((ChildListAdapter) cview.getAdapter()).groupIndex = gi;
					((ChildListAdapter) cview.getAdapter()).notifyDataSetChanged();
				}

				if (expandGroup == gi && this.expandableAdapter.getChildrenCount(gi) > 0) {
					cview.setVisibility(View.VISIBLE);
				} else {
					cview.setVisibility(View.GONE);
				}

				if (this.expandableAdapter.getChildrenCount(gi) > 0) {
					final int expgroup = gi;
					groupView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Walks the header and list pairs; clicking a header that is already
							// open leaves it open.
							for (int ci = 1, gi = 0; ci < AccortionListView.this.getChildCount(); ci += 2, gi++) {
								final ListView cview = (ListView) AccortionListView.this.getChildAt(ci);
								if (gi == expgroup) {
									if (cview.getVisibility() != View.VISIBLE) {
										View nv = AccortionListView.this.getChildAt(ci - 1);
										AccortionListView.this.setGroupExpanded(gi, nv, cview, true);
									}
								} else {
									if (cview.getVisibility() == View.VISIBLE) {
										View nv = AccortionListView.this.getChildAt(ci - 1);
										AccortionListView.this.setGroupExpanded(gi, nv, cview, false);
									}
								}
							}
						}
					});
				}
			}
		}

		// Drops trailing views when the group count shrinks: going from 5 groups to 3 trims 10
		// children to 6.
		int childCount = this.expandableAdapter != null ? this.expandableAdapter.getGroupCount() * 2 : 0;
		while (this.getChildCount() > childCount) {
			this.removeViewAt(this.getChildCount() - 1);
		}
		this.requestLayout();
	}

	/**
	 * Every expand and collapse triggered by a click goes through here; the default only sets
	 * visibility.
	 */
	protected void setGroupExpanded(int gi, View groupView, ListView childView, boolean expanded) {
		childView.setVisibility(expanded ? View.VISIBLE : View.GONE);
	}

	/**
	 * Reads the outer adapter on each call, so counts and views follow groupIndex after a
	 * retarget.
	 */
	private final class ChildListAdapter extends BaseAdapter {
		public ChildListAdapter(int index) {
			this.groupIndex = index;

		}

		@Override
		public int getCount() {
			return expandableAdapter.getChildrenCount(groupIndex);
		}

		int groupIndex;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return expandableAdapter.getChildView(groupIndex, position, false, convertView, parent);
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
	};

	/**
	 * The remaining ListWidget methods do nothing, and the first visible position is always 0.
	 */
	@Override
	public int getFirstVisiblePosition() {
		return 0;
	}

	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
	}

	@Override
	public void setSelection(int position) {
	}

	@Override
	public void setSelector(int resId) {
	}
}
