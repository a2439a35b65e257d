/*
 * Holds the sponsorship code and logo URL from a hotzone-info response.
 */
package com.evsanor.pressreader.android.core.hotzone;

public final class HotzoneInfo {

    public String logoUrl;
    public int sponsorship;

}
