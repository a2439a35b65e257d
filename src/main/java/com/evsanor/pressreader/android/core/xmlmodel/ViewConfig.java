package com.evsanor.pressreader.android.core.xmlmodel;

import com.evsanor.pressreader.android.core.config.DisplayUtils;
import com.evsanor.pressreader.android.core.util.ParseUtils;

import org.xml.sax.Attributes;

public final class ViewConfig {

    public String landscapeUrl;
    public String portraitUrl;

    public int openFrom;

    public int timeOpeningMs;
    public int durationMs;

    public int sideLengthPx;

    public ViewConfig(Attributes attributes) {
        openFrom = OpenMode.fromString(attributes.getValue("openFrom"));
        // Seconds in the XML become milliseconds; missing or invalid values give 0, e.g. "3"
        // becomes 3000.
        durationMs = 1000 * ParseUtils.parseIntOrDefault(attributes.getValue("duration"), 0);
        timeOpeningMs = 1000 * ParseUtils.parseIntOrDefault(attributes.getValue("timeOpening"), 0);
        // The product is truncated to an int after multiplying by density, so a density of 1.5 and
        // a sideLength of 40 give 60 px.
        sideLengthPx = (int) (DisplayUtils.density * ParseUtils.parseIntOrDefault(attributes.getValue("sideLength"), 0));
        landscapeUrl = attributes.getValue("landscapeUrl");
        portraitUrl = attributes.getValue("portraitUrl");
    }

    private ViewConfig() {
    }

}
