/*
 * Contract for any view that accepts a bitmap, with a flag asking for animation and an identifier
 * for where the image came from.
 */
package com.evsanor.pressreader.android.view;

import android.graphics.Bitmap;

public interface ImageTarget {
    void setImageBitmap(Bitmap bitmap, boolean animate, Object sourceId);
}
