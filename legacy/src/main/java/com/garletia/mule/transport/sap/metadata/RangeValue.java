package com.garletia.mule.transport.sap.metadata;

/**
 * An allowed range of values of a field and its description.
 */
public class RangeValue extends Value {
    /**
     * Bounds and text are stored as given. Nothing here checks that from precedes to, or that
     * either is set.
     */
    private String from;
    private String to;
    private String text;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
