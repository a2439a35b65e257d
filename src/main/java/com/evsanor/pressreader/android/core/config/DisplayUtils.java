/*
 * Reports display and device facts: density, screen size class, telephony support, and system bar
 * heights. The static fields are computed once, when the class is first used, from the application
 * instance, which must already exist by then. The bar heights are looked up by name among the
 * platform's dimension resources and are 0 when such a resource is missing. getNavigationBarHeight
 * uses getRealDisplaySize to decide whether a bar takes up screen space.
 */
package com.evsanor.pressreader.android.core.config;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsanor.pressreader.android.PressReaderApplication;
import com.evsanor.pressreader.android.core.graphics.ImageLoaderManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class DisplayUtils {
    public static final float density;
    public static final int screenSize;
    public static boolean hasTelephony;

    private static final boolean isOldDevice;
    @Deprecated
    public static final int smallestSide;

    /**
     * Runs once per process; a later change of display metrics is not reflected in these fields.
     */
    static
    {
        final Context context = PressReaderApplication.instance;
        final int screenLayout = context.getResources().getConfiguration().screenLayout;
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Old means below Gingerbread, or high density below Honeycomb; such devices never count
        // as tablets.
        isOldDevice = (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) || ((metrics.densityDpi == DisplayMetrics.DENSITY_HIGH) && (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB));
        density = metrics.density;
        screenSize = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // The shorter screen side, capped at 768 pixels, then passed to snapToWidth.
        smallestSide = ImageLoaderManager.ImageSizes.snapToWidth(Math.min(768, Math.min(metrics.widthPixels, metrics.heightPixels)));

        try {
            // If the feature query throws, hasTelephony stays false.
            hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        }
        catch (Exception e){
        }
    }

    public static boolean isTablet() {
        // Large and extra-large screen size classes count as tablets.
        return !(isOldDevice) && (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

    public static int dpToPx(int dp) {
        // The cast truncates; for example, 5 dp at density 1.5 gives 7.5, then 7 pixels.
        return (int) (dp * density);
    }

    public static int getNavigationBarHeight() {
        boolean hasMenuKey = true;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            final Display display = ((WindowManager) PressReaderApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point screenSize1 = new Point();
            display.getSize(screenSize1);
            final Point screenSize2 = getRealDisplaySize(PressReaderApplication.instance);
            // hasMenuKey becomes true when the usable display is smaller than the real one in
            // either dimension. Before Ice Cream Sandwich it stays true and the resource is read
            // anyway.
            hasMenuKey = (screenSize1.y < screenSize2.y) || (screenSize1.x < screenSize2.x);
        }

        if (hasMenuKey) {
            final Resources resources = PressReaderApplication.instance.getResources();
            final int orientation = resources.getConfiguration().orientation;
            int id;
            // In landscape, large screens report a landscape height, while smaller screens report
            // the width of a bar along the side.
            if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            }
            else {
                id = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");;
            }
            return (id > 0) ? resources.getDimensionPixelSize(id) : 0;
        }
        return 0;
    }

    public static Point getRealDisplaySize(Context context) {
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point realSize = new Point();
        // Jelly Bean MR1 and later have getRealSize; Ice Cream Sandwich up to Jelly Bean read the
        // raw size through reflection. On older versions, or when reflection fails, the point
        // stays at 0,0, or only its x is set if just the height call fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            d.getRealSize(realSize);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Method mGetRawW = Display.class.getMethod("getRawWidth");
                realSize.x = (Integer) mGetRawW.invoke(d);
                Method mGetRawH = Display.class.getMethod("getRawHeight");
                realSize.y = (Integer) mGetRawH.invoke(d);
            } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            }
        }
        return realSize;
    }

    public static int getStatusBarHeight() {
        final Resources resources = PressReaderApplication.instance.getResources();
        int id = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        // 0 when the platform has no status bar height resource.
        return (id > 0) ? resources.getDimensionPixelSize(id) : 0;
    }
}
