/*
 * Picks a MuleContextAccessor for a source dictionary: a DefaultMuleContextAccessor built from
 * that dictionary when it holds a non-null Mule context entry, and a PreviewMuleContextAccessor
 * otherwise.
 */
package com.garletia.datamapper.mule;

import org.aldetec.graph.dictionary.Dictionary;

public class MuleContextAccessorFactory {

    public static MuleContextAccessor create(Dictionary sourceDictionary) {
        if (sourceDictionary.hasEntry("____@muleContext@____")) {//dataMapperComponent is to be created from a Mule context
            // If the entry is present but its value is null, the code falls through to the preview
            // accessor.
            if (sourceDictionary.getEntry("____@muleContext@____").getValue() != null) {
                return new DefaultMuleContextAccessor(sourceDictionary);
            }
        }
        return new PreviewMuleContextAccessor();
    }
}
