/*
 * Decides for each XPath whether its tree metadata node is kept.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

public interface ITreeMetadataFilter {

	boolean accept(XPath xpath);
}
