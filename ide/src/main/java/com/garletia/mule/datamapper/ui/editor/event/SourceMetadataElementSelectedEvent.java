/*
 * Event for a selection in the source metadata tree, typed as ON_SOURCE_METADATA_ELEMENT_SELECTED.
 * It holds the selected object as a plain Object. Dispatch tests the object's runtime type and
 * calls the matching ITreeMetadataElementSelectedListener method, or onElementUnselected for null.
 * This lets one event class carry fields, graphs, XPath elements and input or output arguments.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class SourceMetadataElementSelectedEvent implements IEvent<ITreeMetadataElementSelectedListener> {

	/**
	 * May be null, meaning nothing is selected. Otherwise it should be one of the five types
	 * tested in dispatch.
	 */
	private Object metadataElement;

	public SourceMetadataElementSelectedEvent(Object metadataElement) {
		this.metadataElement = metadataElement;
	}

	@Override
	public EventType<ITreeMetadataElementSelectedListener> getAssociatedType() {
		return DataMapperEventTypes.ON_SOURCE_METADATA_ELEMENT_SELECTED;
	}

	@Override
	public void dispatch(ITreeMetadataElementSelectedListener handler) {
		// The null test comes first so that instanceof never sees null. The type tests then run in
		// order and the first match wins. An object of any other type, such as an IMetadataRule,
		// falls through without calling any handler method.
		if (metadataElement == null)
			handler.onElementUnselected();
		else if (metadataElement instanceof FieldMetadata)
			handler.onFieldSelected((FieldMetadata) metadataElement);
		else if (metadataElement instanceof GraphMetadata)
			handler.onGraphElementSelected((GraphMetadata) metadataElement);
		else if (metadataElement instanceof MetadataXPathElement)
			handler.onXPathSelected((MetadataXPathElement) metadataElement);
		else if (metadataElement instanceof InputArgument)
			handler.onInputArgumentSelected((InputArgument) metadataElement);
		else if (metadataElement instanceof OutputArgument)
			handler.onOutputArgument((OutputArgument) metadataElement);
	}
}
