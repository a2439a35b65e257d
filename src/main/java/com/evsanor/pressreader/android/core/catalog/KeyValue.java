/*
 * Holds a label and its value; as a titled item, it returns the label as its label and the value
 * as its detail.
 */
package com.evsanor.pressreader.android.core.catalog;

public final class KeyValue extends TitledItem {
    public String value;

    public KeyValue() {

    }

    public KeyValue(String label, String value) {
        this.label = label;
        this.value = value;
    }

    @Override
    public final String getDetail() {
        return value;
    }

    @Override
    public final String getLabel() {
        return label;
    }

}
