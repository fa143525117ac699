/*
 * Tree metadata filter that accepts every XPath, so nothing is filtered out.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;

public class DefaultFilter implements ITreeMetadataFilter{

	@Override
	public boolean accept(XPath xpath) {
		return true;
	}

}
