/*
 * Lays out a tooltip bubble with four tinted arrow images and a text view, and positions it beside
 * a target rectangle. placeTip builds an order of placements, with the caller's choices first and
 * then the rest. For each placement, findPlacement sets the matching arrow, re-measures the view
 * and builds a candidate rectangle. The first candidate that lies inside the container and
 * overlaps no fixture is appended to fixtures, so later tips avoid it, and becomes the view's
 * RelativeLayout margins. If none fits, the bottom-end rectangle is slid down one pixel at a time,
 * and if that also fails the view is hidden.
 */
package com.evsanor.pressreader.android.tooltips;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ToolTipView extends RelativeLayout {

	public enum Placement {
		TopStart, TopEnd, BottomStart, BottomEnd, Left, Right
	}

	/**
	 * Holds the same four images as the public fields, in up, down, left, right order, so the
	 * loops can reset or scan all of them.
	 */
	private final ImageView[] arrows;
	private TextView tipText;

	public ToolTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.tool_tip_view, this);

		this.upArrow = (ImageView) this.findViewById(R.id.toolTipArrowUp);
		this.downArrow = (ImageView) this.findViewById(R.id.toolTipArrowDown);
		this.leftArrow = (ImageView) this.findViewById(R.id.toolTipArrowLeft);
		this.rightArrow = (ImageView) this.findViewById(R.id.toolTipArrowRight);

		this.tipText = (TextView) this.findViewById(R.id.txtTip);

		this.arrows = new ImageView[] { this.upArrow, this.downArrow, this.leftArrow, this.rightArrow };

		int bg = getContext().getResources().getColor(R.color.tooltips_text_bg);
		for (ImageView arrow: this.arrows) {
			// MULTIPLY tints each arrow with the bubble background colour; all arrows start hidden
			// until setArrowVisibility picks one.
			arrow.setColorFilter(bg, PorterDuff.Mode.MULTIPLY);
			arrow.setVisibility(View.GONE);
		}
	}

	public TextView getTextView() {
		return tipText;
	}

	public ImageView upArrow;
	public ImageView downArrow;
	public ImageView leftArrow;
	public ImageView rightArrow;

	public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom) {
		setArrowVisibility(left, top, right, bottom, 0);
	}

	/**
	 * Shows at most one arrow, by priority top, bottom, left, right, so (true, true, false, false)
	 * shows only the up arrow. Every gravity is reset to 0 first so a previous call's alignment
	 * does not linger, and the casts require each arrow's parent to be a LinearLayout.
	 */
	public void setArrowVisibility(boolean left, boolean top, boolean right, boolean bottom, int pointerGravity) {
		for (ImageView arrow: this.arrows) {
			arrow.setVisibility(View.GONE);
			((LinearLayout.LayoutParams)arrow.getLayoutParams()).gravity = 0;
		}
		if (top) {
			upArrow.setVisibility(View.VISIBLE);
		} else if (bottom) {
			downArrow.setVisibility(View.VISIBLE);
		} else if (left) {
			leftArrow.setVisibility(View.VISIBLE);
		} else if (right) {
			rightArrow.setVisibility(View.VISIBLE);
		}
		for (ImageView arrow: this.arrows) {
			if (arrow.getVisibility() == View.VISIBLE) {
				((LinearLayout.LayoutParams)arrow.getLayoutParams()).gravity = pointerGravity;
			}
		}
		// MeasureSpec 0 is UNSPECIFIED, so the measured size is the content size including the
		// newly shown arrow; findPlacement reads getMeasuredWidth and getMeasuredHeight right
		// after each call.
		this.measure(0, 0);
	}

	public final void placeTip(List<Rect> fixtures, Rect item, Rect container) {
		this.placeTip(fixtures, item, container, Placement.values());
	}

	public final void placeTip(List<Rect> fixtures, Rect item, Rect container, Placement placement[]) {
		// A hidden tip or a null item places nothing and leaves fixtures unchanged.
		if (this.getVisibility() != View.VISIBLE || item == null) {
			return;
		}

		// Caller order comes first and the missing placements are appended in declaration order:
		// {BottomEnd} becomes BottomEnd, TopStart, TopEnd, BottomStart, Left, Right.
		List<Placement> placements = new ArrayList<Placement>();
		Collections.addAll(placements, placement);
		for (Placement pl : Placement.values()) {
			if (!placements.contains(pl)) {
				placements.add(pl);
			}
		}

		Rect crect = findPlacement(fixtures, item, container, placements.toArray(new Placement[] {}));
		if (crect != null) {
			// fixtures is modified, so the caller's list must be mutable, and the margins assume
			// the rectangles share the parent RelativeLayout's coordinate frame.
			fixtures.add(crect);
			((LayoutParams) getLayoutParams()).leftMargin = crect.left;
			((LayoutParams) getLayoutParams()).topMargin = crect.top;

		} else {
			this.setVisibility(View.GONE);
		}
	}

	private Rect findPlacement(List<Rect> fixtures, Rect item, Rect container, Placement[] placements) {
		for (Placement p : placements) {
			Rect crect = null;
			if (Placement.TopStart.equals(p)) {
				this.setArrowVisibility(false, false, false, true);
				// The tip sits above the item with left edges aligned and a down arrow: for an
				// item (100,300,200,340) and a 150×60 tip, the result is (100,240,250,300).
				crect = new Rect(item.left,
						item.top - this.getMeasuredHeight(),
						item.left + this.getMeasuredWidth(),
						item.top);
			} else if (Placement.TopEnd.equals(p)) {
				this.setArrowVisibility(false, false, false, true, Gravity.RIGHT);
				crect = new Rect(item.right - this.getMeasuredWidth(),
						item.top - this.getMeasuredHeight(),
						item.right,
						item.top);
			} else if (Placement.BottomStart.equals(p)) {
				this.setArrowVisibility(false, true, false, false);
				crect = new Rect(item.left,
						item.bottom,
						item.left + this.getMeasuredWidth(),
						item.bottom + this.getMeasuredHeight());
			} else if (Placement.BottomEnd.equals(p)) {
				this.setArrowVisibility(false, true, false, false, Gravity.RIGHT);
				crect = new Rect(item.right - this.getMeasuredWidth(),
						item.bottom,
						item.right,
						item.bottom + this.getMeasuredHeight());
			} else if (Placement.Left.equals(p)) {
				this.setArrowVisibility(false, false, true, false);
				crect = new Rect(item.left - this.getMeasuredWidth(),
						item.top,
						item.right,
						item.top + this.getMeasuredHeight());
			} else if (Placement.Right.equals(p)) {
				this.setArrowVisibility(true, false, false, false);
				crect = new Rect(item.right,
						item.top,
						item.right + this.getMeasuredWidth(),
						item.top + this.getMeasuredHeight());
			}
			// Each candidate is measured with its own arrow, so its size can differ between
			// placements.
			if (!collides(fixtures, crect, container)) {
				return crect;
			}
		}

		// No placement fits: move the bottom-end placement down until it is free
		this.setArrowVisibility(false, true, false, false, Gravity.RIGHT);
		Rect crect = new Rect(item.right - this.getMeasuredWidth(),
				item.bottom,
				item.right,
				item.bottom + this.getMeasuredHeight());
		// Each step moves the rectangle 1 px down; once its bottom leaves the container, the loop
		// ends and null hides the tip.
		while (container.contains(crect)) {
			crect.top++;
			crect.bottom++;
			if (!collides(fixtures, crect, container)) {
				return crect;
			}
		}
		return null;
	}

	/**
	 * A rectangle outside the container counts as a collision. Rect.intersects is strict, so a tip
	 * that only shares an edge with a fixture does not collide.
	 */
	private static boolean collides(List<Rect> fixtures, Rect crect, Rect container) {
		if (!container.contains(crect)) {
			return true;
		}

		for (Rect afixt : fixtures) {
			if (Rect.intersects(afixt, crect)) {
				return true;
			}
		}
		return false;
	}
}
