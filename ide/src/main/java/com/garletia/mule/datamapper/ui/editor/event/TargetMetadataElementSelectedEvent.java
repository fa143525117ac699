/*
 * Event for a selection in the target metadata tree, typed as ON_TARGET_METADATA_ELEMENT_SELECTED.
 * It holds the selected object as a plain Object and routes it by runtime type to an
 * ITreeMetadataElementSelectedListener method. A null selection calls onElementUnselected.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class TargetMetadataElementSelectedEvent implements IEvent<ITreeMetadataElementSelectedListener> {

	/**
	 * May be null, meaning nothing is selected. Otherwise it should be a FieldMetadata,
	 * GraphMetadata, MetadataXPathElement or OutputArgument.
	 */
	private Object metadataElement;

	public TargetMetadataElementSelectedEvent(Object metadataElement) {
		this.metadataElement = metadataElement;
	}

	@Override
	public EventType<ITreeMetadataElementSelectedListener> getAssociatedType() {
		return DataMapperEventTypes.ON_TARGET_METADATA_ELEMENT_SELECTED;
	}

	@Override
	public void dispatch(ITreeMetadataElementSelectedListener handler) {
		// Null is checked first, then the four types in order. Unlike the source event there is no
		// InputArgument branch, so any object matching none of these four types calls no handler
		// method.
		if (metadataElement == null)
			handler.onElementUnselected();
		else if (metadataElement instanceof FieldMetadata)
			handler.onFieldSelected((FieldMetadata) metadataElement);
		else if (metadataElement instanceof GraphMetadata)
			handler.onGraphElementSelected((GraphMetadata) metadataElement);
		else if (metadataElement instanceof MetadataXPathElement)
			handler.onXPathSelected((MetadataXPathElement) metadataElement);
		else if (metadataElement instanceof OutputArgument)
			handler.onOutputArgument((OutputArgument) metadataElement);
	}
}
