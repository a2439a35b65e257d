/*
 * Loads three shared typefaces once, in a static initializer, on first use of the class. For one
 * package id, all three fields hold the same bundled font resource. Every other package reads
 * separate Light, Medium and Regular TTF files from assets. PressReaderApplication.instance must
 * already be set before the first access.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Typeface;
import android.support.v4.content.res.ResourcesCompat;

import com.evsanor.pressreader.android.PressReaderApplication;

public final class FontHolder {
    
    public static Typeface robotoLight;
    public static Typeface robotoMedium;
    public static Typeface robotoRegular;

    static
    {
        if (PressReaderApplication.instance.appInfo.packageName.equals("com.pressreader.thetimesuk")) {
            // The font is found by name at runtime rather than through an R constant;
            // getIdentifier returns 0 if no such font resource exists.
            int type = PressReaderApplication.instance.getResources().getIdentifier("timesmodern_regular", "font", PressReaderApplication.instance.appInfo.packageName);
            robotoLight = ResourcesCompat.getFont(PressReaderApplication.instance, type);
            robotoMedium = ResourcesCompat.getFont(PressReaderApplication.instance, type);
            robotoRegular = ResourcesCompat.getFont(PressReaderApplication.instance, type);
        }
        else {
            // createFromAsset throws if the asset path is missing, which would fail class
            // initialization.
            robotoLight = Typeface.createFromAsset(PressReaderApplication.instance.getAssets(), "roboto_fonts/Roboto-Light.ttf");
            robotoMedium = Typeface.createFromAsset(PressReaderApplication.instance.getAssets(), "roboto_fonts/Roboto-Medium.ttf");
            robotoRegular = Typeface.createFromAsset(PressReaderApplication.instance.getAssets(), "roboto_fonts/Roboto-Regular.ttf");
        }
    }
}
