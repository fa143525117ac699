/*
 * Handler contract for ON_MAPPING_EDITOR_CHANGED, which passes the MappingEditorType now selected
 * as newType.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.editor.association.MappingEditorType;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IMappingEditorChangedListener extends IEventHandler {
	public void onMappingEditorChanged(MappingEditorType newType);
}
