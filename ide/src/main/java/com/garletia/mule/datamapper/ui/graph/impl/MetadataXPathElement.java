/*
 * Holds the data tied to one XPath: the XPath itself, fixed at construction, plus a changeable
 * name, the GraphMetadata it belongs to, a QName type and an optional default field. It only
 * stores these values and hands them back.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import javax.xml.namespace.QName;

/**
 * Element which holds xpath associated data.
 */
public class MetadataXPathElement {
    private String name;
    /**
     * Taken from the constructor's parentRule argument and replaceable later through
     * setParentMetadata.
     */
    private GraphMetadata parentMetadata;

    /**
     * This is only used in fixed width files.
     */
    private FieldMetadata defaultField;

    /**
     * Final, so an element keeps the XPath it was created with for its whole lifetime; only the
     * other values can change.
     */
    private final XPath xpath;
    private QName type;

    public MetadataXPathElement(XPath xpath, String name, GraphMetadata parentRule, QName type) {
        this.xpath = xpath;
        this.name = name;
        parentMetadata = parentRule;
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public QName getType() {
        return type;
    }

    public void setType(QName type) {
        this.type = type;
    }

    public void setParentMetadata(GraphMetadata parentMetadata) {
        this.parentMetadata = parentMetadata;
    }

    public GraphMetadata getParentMetadata() {
        return parentMetadata;
    }

    public void setDefaultField(FieldMetadata defaultField) {
        this.defaultField = defaultField;
    }

    public FieldMetadata getDefaultField() {
        return defaultField;
    }

    public XPath getXpath() {
        return xpath;
    }
}
