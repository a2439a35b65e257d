/*
 * Exposes a native resize of one image file into another at the given width and height, and loads
 * the "opencv" native library once when the class is initialized.
 */
package com.evsanor.pressreader.android.core.graphics;

public class ImageResize {

    public ImageResize() {}

    public native void resize(String inFileName, String outFileName,
                              int width, int height);

    /**
     * True only when loading the native library succeeded; otherwise calling resize throws
     * UnsatisfiedLinkError.
     */
    public static final boolean libraryLoaded;

    static {
        boolean libLoaded = true;
        try {
            System.loadLibrary("opencv");
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            libLoaded = false;
        }

        libraryLoaded = libLoaded;
    }
}
