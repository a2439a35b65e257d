/*
 * Titled item that returns the inherited label and its own public detail field, plus free code and
 * extra text.
 */
package com.evsanor.pressreader.android.core.catalog;

public final class SimpleTitledItem extends TitledItem {

    public String code;

    public String extra;

    @Override
    public final String getDetail() {
        return detail;
    }

    public String detail;

    @Override
    public final String getLabel() {
        return label;
    }

}
