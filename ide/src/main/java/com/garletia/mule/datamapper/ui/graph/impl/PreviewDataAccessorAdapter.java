/*
 * Keeps preview settings as two string properties on an ETLGraph: a test file path and a flat list
 * of mocked arguments. Arguments are stored as "key:value" pairs joined by commas. Each add or
 * remove reads the whole list into a map, changes it and writes it all back, so the adapter holds
 * no state of its own beyond the graph.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Default implementation of preview data modifier which uses Clover Graph as data storage.
 */
public class PreviewDataAccessorAdapter implements IPreviewDataAccessor {

    // Property in ETLGraph used to storage the test file path
    private static final String PREVIEW_FILE_PROP = "preview-file";

    // Property in ETLGraph used to store the test mocked params
    private static final String PREVIEW_ARGUMENTS_PROP = "preview-arguments";

    private ETLGraph graph;

    public PreviewDataAccessorAdapter(ETLGraph graph) {
        this.graph = graph;
    }

    @Override
    public String getTestFilePath() {
        Object propertyValue = graph.getPropertyValue(PREVIEW_FILE_PROP);
        return propertyValue != null ? propertyValue.toString() : null;
    }

    @Override
    public void setTestFilePath(String testFilePath) {
        // Backslashes become forward slashes, so "C:\data\in.xml" is stored as "C:/data/in.xml". A
        // null path is still written, wrapped in an ExString.
        if (testFilePath != null) {
            testFilePath = testFilePath.replace('\\', '/');
        }
        graph.setPropertyValue(PREVIEW_FILE_PROP, new ExString(testFilePath));
    }

    @Override
    public Map<String, String> getMockedInputArguments() {
        Map<String, String> result = new HashMap<String, String>();
        Object propertyValue = graph.getPropertyValue(PREVIEW_ARGUMENTS_PROP);
        if (propertyValue == null) {
            return result;
        }
        String mapString = propertyValue.toString();
        // Each entry is split at its first colon only, so "a:1,b:x:y" gives a=1 and b="x:y".
        String[] entries = mapString.split(",");
        for (String entry : entries) {
            int keyValueString = entry.indexOf(":");
            if (keyValueString >= 0) {
                result.put(entry.substring(0, keyValueString), entry.substring(keyValueString + 1));
            } else if (!StringUtils.isBlank(entry)) {
                result.put(entry, "");
            }
        }
        return result;
    }

    @Override
    public void addMockedInputArguments(String key, String value) {
        // Read-modify-write over the stored text; adding a key that already exists replaces its
        // value.
        Map<String, String> result = getMockedInputArguments();
        result.put(key, value);
        setMockedInputArguments(result);
    }

    @Override
    public void removeMockedInputArguments(String key) {
        Map<String, String> result = getMockedInputArguments();
        result.remove(key);
        setMockedInputArguments(result);
    }

    @Override
    public void setMockedInputArguments(Map<String, String> mockedArguments) {
        // Entries are joined in the map's iteration order. An empty map writes an empty string,
        // which getMockedInputArguments reads back as an empty map.
        String prop = "";
        Set<Map.Entry<String, String>> entrySet = mockedArguments.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            if (!prop.isEmpty()) {
                prop += ",";
            }
            prop += entry.getKey() + ":" + entry.getValue();
        }
        graph.setPropertyValue(PREVIEW_ARGUMENTS_PROP, new ExString(prop));
    }

}
