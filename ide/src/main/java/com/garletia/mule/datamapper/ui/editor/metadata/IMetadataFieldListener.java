/*
 * Callback that is given a FieldMetadata which has been modified.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;

public interface IMetadataFieldListener {

	public void metadataFieldModified(FieldMetadata field);
}
