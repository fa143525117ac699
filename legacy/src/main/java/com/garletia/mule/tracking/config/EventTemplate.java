/*
 * Holds the key/value map that a custom-event-template element fills through its meta-data child
 * entries.
 */
package com.garletia.mule.tracking.config;

import java.util.Map;

public class EventTemplate {
    private Map<String, String> metaData;

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public final void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }
}
