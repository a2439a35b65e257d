// Small working replacement for the horizontal list library's AdapterView (the library is not served):
// a view group whose children stand for an adapter's items, reporting clicks on them. Written from the
// app's calls.
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Adapter;

/**
 * Lacks the long-click and selection listeners and item accessors of the library's AdapterView,
 * and addView works here, where the library's throws UnsupportedOperationException.
 */
public abstract class AdapterView<T extends Adapter> extends ViewGroup {
    public static final int INVALID_POSITION = -1;

    /** Adapter position of the first child. */
    protected int mFirstPosition;

    private OnItemClickListener mOnItemClickListener;

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Told when an item is clicked: its view, adapter position and row id. */
    public interface OnItemClickListener {
        void onItemClick(View view, int position, long id);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /** Reports a click on the item at position to the listener; false when there is none. */
    public boolean performItemClick(View view, int position, long id) {
        if (mOnItemClickListener == null) {
            return false;
        }
        playSoundEffect(SoundEffectConstants.CLICK);
        if (view != null) {
            view.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_CLICKED);
        }
        mOnItemClickListener.onItemClick(view, position, id);
        return true;
    }

    public int getFirstVisiblePosition() {
        return mFirstPosition;
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    /** Shows the item at position first. */
    public abstract void setSelection(int position);
}
