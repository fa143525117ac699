package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

import java.util.List;

/**
 * Accepts only paths listed exactly in the whitelist; an empty whitelist accepts nothing.
 */
public class XPathFilter implements ITreeMetadataFilter {

    private List<XPath> whiteList;

    public XPathFilter(List<XPath> whiteList) {
        this.whiteList = whiteList;
    }

    public boolean accept(XPath xpath) {
        for (XPath acceptedElement : whiteList) {
            if (contains(acceptedElement, xpath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if the element of xpath was requested in the filter.
     * 
     * @param acceptedElement
     * @param xpath
     * @return true if it's in the filter, false otherwise
     */
    private boolean contains(XPath acceptedElement, XPath xpath) {
        // Exact match only, so a child of an accepted element is not accepted unless it is listed
        // itself.
        if (xpath.equals(acceptedElement)) {
            return true;
        }
        return false;
    }

}
