/*
 * Derives local-store grid sizes from the view size and the device class. The constructor fixes
 * the gutter and an initial orientation; applySize must run before the item widths and heights
 * hold values. Phones use two fixed columns. Tablets fit as many 190dp columns as the width
 * allows, clamped, and derive a secondary height from one more row than there are columns.
 */
package com.evsanor.pressreader.android.localstore;

import android.graphics.Rect;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.config.DisplayUtils;

public class LayoutMetrics {
    public boolean landscape;
    public int viewHeight, viewWidth;
    boolean sized;
    private final int menuItemBaseWidth=PressReaderApplication.instance.getResources().getDimensionPixelOffset(R.dimen.menu_list_item_width);
    final int gutter;
    int rowCount;
    int secondaryHeight;
    int columns;
    int minItemHeight, maxItemHeight;
    protected int itemWidth;
    int fixedColumns;
    public LayoutMetrics() {
        if(DisplayUtils.isTablet()) {
            gutter=(int)(DisplayUtils.density * 16f);
        }
        else {
            gutter=(int)(DisplayUtils.density*14f);
        }
        // Here the orientation comes from the display; applySize later replaces it.
        Display display=((WindowManager)PressReaderApplication.instance.getSystemService("window")).getDefaultDisplay();
        landscape=display.getWidth()>=display.getHeight();
    }

    public final int getItemWidth() {
        return itemWidth;
    }

    /**
     * Returns the same value as getItemWidth.
     */
    public final int getCellWidth() {
        return itemWidth;
    }

    public void applySize(int height, int width) {
        this.sized=true;
        landscape = height>=width;
        this.viewHeight=width;
        this.viewWidth=height;
        Rect shadowRect=LocalStoreNewspaperView.getDrawablePadding(PressReaderApplication.instance.getResources().getDrawable(R.drawable.issue_shadow));
        if(!DisplayUtils.isTablet()) {
            this.fixedColumns=2;
            // The two columns share whatever is left after both gutters and the horizontal shadow
            // padding.
            this.itemWidth=(int)(((float)height - gutter * 2 - (shadowRect.left + shadowRect.right)) / fixedColumns * 1.0f);
            this.minItemHeight=DisplayUtils.dpToPx(75);
            this.maxItemHeight=DisplayUtils.dpToPx(100);
        }
        else {
            // 44dp of the width is reserved before columns are counted. Example: density 2 and
            // width 1600 leave 1512, which with a 380px column step gives 3 columns.
            float itemSpace=width - DisplayUtils.density * 44f;
            int maxColumns=(int)(itemSpace/DisplayUtils.dpToPx(190));
            // A small, low-density tablet that is not in landscape and has an aspect ratio under
            // 1.4 gets one extra column.
            if(!landscape && DisplayUtils.density<=1.5f && DisplayUtils.screenSize<4 && Math.max(this.viewHeight,this.viewWidth)/(float)Math.min(this.viewHeight, this.viewWidth)<1.4f) {
                maxColumns++;
            }
            // Columns are clamped to between 2 and 6, and to at most 3 when height is below width.
            if(maxColumns>6) {
                maxColumns=6;
            }
            maxColumns=Math.max(2, maxColumns);
            if(height<width) {
                maxColumns=Math.min(3, maxColumns);
            }

            Rect shadow2Rect=LocalStoreNewspaperView.getDrawablePadding(PressReaderApplication.instance.getResources().getDrawable(R.drawable.shadow2));

            this.columns=maxColumns;
            // Shadow padding is added to the space once and removed from each item. With 10px top
            // and bottom and 3 columns, (10+1512+10)/3-20 truncates to 490.
            this.itemWidth=(int)((shadowRect.top+itemSpace+shadowRect.bottom)/this.columns - shadowRect.top - shadowRect.bottom);
            this.rowCount=maxColumns+1;
            this.secondaryHeight=(int)((itemSpace+shadow2Rect.top+shadow2Rect.bottom)/this.rowCount-shadow2Rect.top - shadow2Rect.bottom);
            this.minItemHeight=DisplayUtils.dpToPx(80);
            this.maxItemHeight=DisplayUtils.dpToPx(120);
        }
    }

    public final int getMenuItemWidth() {
        if(DisplayUtils.isTablet()) {
            // Tablets that are not in landscape lose 44dp of menu width.
            if(!this.landscape) {
                return (int)(menuItemBaseWidth-DisplayUtils.density*44f);
            }
        }
        return menuItemBaseWidth;
    }
}
