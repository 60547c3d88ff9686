/*
 * Pairs the text shown for a choice with the value it stands for. The no-argument constructor
 * leaves both fields null. The two-argument constructor takes the display text first, then the
 * value.
 */
package com.dorrovio.nickcenter.classes;

public class SelectValue {

    private String visualString;
    private String value;

    public SelectValue() {}

    public SelectValue(String visualString, String value) {
        this.visualString = visualString;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getVisualString() {
        return visualString;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setVisualString(String visualString) {
        this.visualString = visualString;
    }
}
