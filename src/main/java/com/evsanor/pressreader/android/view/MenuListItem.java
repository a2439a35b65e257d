/*
 * Describes menu rows and the adapters that turn lists of them into views. MenuAdapter inflates a
 * header layout for type 1, and for every other type it inflates an item layout (the item's own or
 * the adapter default) and binds the icon, title, subtitle, action icon, listeners, checked state
 * and enabled state. BackgroundMenuAdapter calls it and then picks a background from the row's
 * position. RadioMenuAdapter calls that and then moves the checked state from the activated flag
 * to a radio mark. Each subclass relies on running after its parent's getView so that its settings
 * win.
 */
package com.evsanor.pressreader.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsanor.pressreader.android.R;

import java.util.List;

/**
 * One row of a menu list. Type 1 is a section header, and any other type is a normal item.
 */
public class MenuListItem {

    public interface ItemClickListener {
        void onItemClick(MenuListItem item, int position);


    }

    /**
     * Applied by MenuAdapter only when positive, and BackgroundMenuAdapter then replaces it, so it
     * shows only with a plain MenuAdapter.
     */
    int backgroundRes;
    protected String title;
    public String subtitle;
    public int iconRes;
    /**
     * When set, it replaces the iconRes image and clears the icon's color filter.
     */
    Bitmap iconBitmap;
    public Object tag;
    /**
     * Item layout for this row; 0 falls back to the adapter's itemLayoutRes.
     */
    public int layoutRes;
    /**
     * Drives the row's activated state on Honeycomb and later, or the radio mark in
     * RadioMenuAdapter.
     */
    public boolean checked = false;
    public boolean enabled = true;
    /**
     * 1 marks a header row, and for a header getView reads only title and the position.
     */
    protected int type;

    protected ItemClickListener clickListener;
    /**
     * Called from a click on the right container rather than the whole row.
     */
    protected ItemClickListener actionListener;

    /**
     * Resource of the icon on the right. 0 hides the right container. Subclasses override this to
     * show an action icon.
     */
    public int getActionIcon() {
        return 0;
    }

    /**
     * Leaves type 0, no title and no listeners, so the bound title view shows no text.
     */
    public MenuListItem() {

    }

    public MenuListItem(int iconRes, String title, String subTitle, boolean checked, ItemClickListener clickListener) {
        // Type 0 makes this a normal item.
        this(0, iconRes, title, subTitle, clickListener);
        this.checked = checked;
    }

    /**
     * Mostly used with type 1 for a header; a null title hides the header's title view.
     */
    public MenuListItem(int type, String title) {
        this(type, 0, title, null, null);
    }

    public MenuListItem(int type, int iconRes, String title, String subTitle, ItemClickListener clickListener) {
        this.type = type;
        this.iconRes = iconRes;
        this.title = title;
        this.subtitle = subTitle;
        this.clickListener = clickListener;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public final void setActionListener(ItemClickListener clickListener) {
        this.actionListener = clickListener;
    }

    /**
     * Looks up the row's child views. The count and the right container start hidden, so a row
     * without data for them shows nothing there.
     */
    public static final class ItemViewHolder {
        public final View root;
        public final ImageView icon;
        public final TextView title;
        public final TextView count;

        public final ImageView rightIcon;
        public final View rightContainer;

        /**
         * A new holder is made on every bind, so these resets run each time and getView must show
         * the count and right container again when there is data for them.
         */
        public ItemViewHolder(View root) {
            this.root = root;
            icon = (ImageView) root.findViewById(R.id.image);
            title = (TextView) root.findViewById(R.id.title);
            count = (TextView) root.findViewById(R.id.count);
            if (count != null)
                count.setVisibility(View.GONE);

            rightIcon = (ImageView) root.findViewById(R.id.imageRight);
            rightContainer = root.findViewById(R.id.imageRightParent);
            if (rightContainer != null) rightContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Item rows carry a CheckedTextView radio mark that follows item.checked. The activated state
     * is cleared so only the radio shows the selection.
     */
    public static final class RadioMenuAdapter extends BackgroundMenuAdapter {

        public RadioMenuAdapter(Context context, List<MenuListItem> items) {
            super(context, items);
            // Set after the super constructor so it replaces the default; a later setLayouts call
            // still wins.
            itemLayoutRes = R.layout.menu_list_item_light_radio;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // By now MenuAdapter has set the activated state from item.checked and
            // BackgroundMenuAdapter has set the background.
            View v = super.getView(position, convertView, parent);
            MenuListItem item = getItemAt(position);
            // Only type 0 gets the radio handling, so any other non-header type keeps the
            // activated state MenuAdapter gave it.
            if (item.type == 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    v.setActivated(false);
                }
                View titleView = v.findViewById(R.id.title);
                // A layout whose title is a plain TextView shows no mark, but the row still loses
                // its activated state.
                if (titleView instanceof CheckedTextView)
                    ((CheckedTextView) titleView).setChecked(item.checked);
            }
            return v;
        }
    }

    /**
     * Gives rows rounded or section backgrounds by position. These override any per-item
     * backgroundRes set by MenuAdapter.
     */
    public static class BackgroundMenuAdapter extends MenuAdapter {

        private final int roundedTopBg = R.drawable.menu_list_item_bg_light_rounded_top;
        private final int roundedBottomBg = R.drawable.menu_list_item_bg_light_rounded_bottom;
        private final int rowBg = R.drawable.menu_list_item_bg_light;
        private final int headerBg = R.drawable.menu_list_header_bg_light_top_rounded;
        private final int sectionBg = R.color.menu_list_bg_light;

        public BackgroundMenuAdapter(Context context, List<MenuListItem> items) {
            super(context, items);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = super.getView(position, convertView, parent);
            if (getItemAt(position).type == 1) {
                // A header at position 0 gets a top-rounded background. Later headers get the flat
                // section color.
                v.setBackgroundResource(position == 0 ? headerBg : sectionBg);
            } else {
                // Example with three items and no headers: position 0 gets the rounded top, 1 the
                // plain row and 2 the rounded bottom. A single item is both first and last, and it
                // gets only the rounded top because position 0 is tested first.
                if (position == 0) {
                    v.setBackgroundResource(roundedTopBg);
                }
                else if (position == getCount() - 1) {
                    v.setBackgroundResource(roundedBottomBg);
                }
                else {
                    v.setBackgroundResource(rowBg);
                }
            }
            return v;
        }
    }

    /**
     * Adapter for MenuListItem lists. A null list counts as empty, but getView and getItemAt expect a
     * list that holds the position.
     */
    public static class MenuAdapter extends BaseAdapter {

        /**
         * Holds the theme wrapper built in the constructor, and every inflation uses it.
         */
        protected final Context context;
        protected int headerLayoutRes = R.layout.menu_list_item_header_light;
        protected int itemLayoutRes = R.layout.menu_list_item_light;

        protected List<? extends MenuListItem> items;


        @Override
        public Object getItem(int i) {
            return getItemAt(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0, so ids cannot tell rows apart.
            return 0;
        }
        public MenuAdapter(Context context, List<MenuListItem> items) {
            this(context, items, R.style.Theme_Pressreader_Light);
        }

        public MenuAdapter(Context context, List<MenuListItem> items, int theme) {
            // Rows inflate with this theme whatever the theme of the passed context.
            context = new ContextThemeWrapper(context, theme);
            // The field gets the wrapper because the parameter was reassigned on the line above.
            this.context = context;
            // The list is stored by reference, so changes to it show only after
            // notifyDataSetChanged or setItems.
            this.items = items;
        }

        /**
         * Changes only later inflations. A bound view keeps its layout until it is recycled, and
         * then the id check makes it inflate anew.
         */
        public final void setLayouts(int itemLayout, int headerLayout) {
            itemLayoutRes = itemLayout;
            headerLayoutRes = headerLayout;
        }

        @Override
        public int getCount() {
            // A null list yields 0, so the list view never asks getView for a row.
            return items != null ? items.size() : 0;
        }

        public final MenuListItem getItemAt(int position) {
            // Throws for a null list or for a position outside it.
            return items.get(position);
        }

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final MenuListItem item = items.get(position);

            if (item.type == 1) {
                // Header rows are never recycled. A new view is inflated on every call.
                View v = LayoutInflater.from(context).inflate(headerLayoutRes, parent, false);
                String title = item.title;
                TextView tv = (TextView) v.findViewById(R.id.title);
                if (tv != null) {
                    // An empty title still shows the view; only null hides it.
                    if (title == null) {
                        tv.setVisibility(View.GONE);
                    }
                    else {
                        tv.setText(title);
                        tv.setVisibility(View.VISIBLE);
                    }
                }

                View divider = v.findViewById(R.id.divider);
                if (divider != null) {
                    // The divider is shown above every header except the first.
                    divider.setVisibility(position != 0 ? View.VISIBLE : View.GONE);
                }

                return v;
            }

            // Example: with layoutRes 0 the default adapter uses menu_list_item_light, while an
            // item with its own layout uses that one.
            int itemLayout = item.layoutRes == 0 ? itemLayoutRes : item.layoutRes;
            View v;
            // The view id is set to the layout resource, so a recycled view is reused only when it
            // came from the same layout.
            if (convertView == null || convertView.getId() != itemLayout) {
                v = LayoutInflater.from(context).inflate(itemLayout, parent, false);
                v.setId(itemLayout);
            } else {
                v = convertView;
            }

            // Only positive resource ids are applied, so 0 keeps the layout's own background.
            if (item.backgroundRes > 0)
                v.setBackgroundResource(item.backgroundRes);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                v.setActivated(item.checked);
            }

            // The holder is not stored as a tag, so each bind repeats the findViewById lookups.
            final ItemViewHolder holder = new ItemViewHolder(v);
            if (holder.icon != null) {
                // Resource 0 clears the image, so a recycled view does not keep an earlier item's
                // icon.
                holder.icon.setImageResource(item.iconRes);
                if (item.iconBitmap != null) {
                    holder.icon.setImageBitmap(item.iconBitmap);
                    // Only the bitmap path clears the filter; a resource icon keeps any color
                    // filter already on the view.
                    holder.icon.clearColorFilter();
                }
            }
            // The title view must exist in every item layout, or this throws a
            // NullPointerException.
            holder.title.setText(item.title);
            if (holder.count != null) {
                holder.count.setText(item.subtitle);
                holder.count.setVisibility(TextUtils.isEmpty(item.subtitle) ? View.GONE : View.VISIBLE);
            }
            if (holder.rightIcon != null) {
                // A subclass returns a non-zero resource to show the container; the base class
                // returns 0 and hides it.
                int rightIconRes = item.getActionIcon();
                holder.rightIcon.setImageResource(rightIconRes);
                // This assumes any layout with a right icon also has its parent container.
                holder.rightContainer.setVisibility(rightIconRes != 0 ? View.VISIBLE : View.GONE);
                if (item.actionListener != null) {
                    holder.rightContainer.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The position is captured when the row is bound, and binding again
                            // creates a new listener with the new position.
                            item.actionListener.onItemClick(item, position);
                        }
                    });
                } else {
                    holder.rightContainer.setOnClickListener(null);
                }
            }

            // Listeners are cleared when this item has none, so a recycled view does not keep an
            // earlier item's listener.
            if (item.clickListener != null) {
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.clickListener.onItemClick(item, position);
                    }
                });
            } else {
                v.setOnClickListener(null);
            }
            // Only the row view is disabled; the right container's own enabled state is left as it
            // is.
            v.setEnabled(item.enabled);
            return v;
        }

        public final void setItems(List<MenuListItem> items) {
            this.items = items;
            // Makes the list view rebind its rows; passing null empties the menu.
            notifyDataSetChanged();
        }

    }
}
