package com.garletia.mule.transport.sap.metadata;

/**
 * An allowed single value of a field and its description.
 */
public class SingleValue extends Value {
    /**
     * Both are stored as given, so a null value or text stays null.
     */
    private String value;
    private String text;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
