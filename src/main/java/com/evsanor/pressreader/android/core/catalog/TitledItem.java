/*
 * Base for items exposing a label and a detail; label storage is shared here.
 */
package com.evsanor.pressreader.android.core.catalog;

public abstract class TitledItem {

    public abstract String getLabel();

    public abstract String getDetail();

    protected String label;

    public final void setLabel(String label) {
        this.label = label;
    }

}
