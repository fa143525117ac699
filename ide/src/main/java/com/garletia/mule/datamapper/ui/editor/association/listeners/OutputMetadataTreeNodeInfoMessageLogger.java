package com.garletia.mule.datamapper.ui.editor.association.listeners;

import java.util.ArrayList;
import java.util.List;

import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.DefaultTreeMetadataElementSelectedListener;
import com.garletia.mule.datamapper.ui.editor.event.IValidatedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.widget.InfoMessage;
import com.tordarel.gui.model.FieldMetadata;

/**
 * Shows in the info line the validation error of the output field selected in the tree, and hides
 * the line when the field has none.
 */
public class OutputMetadataTreeNodeInfoMessageLogger {

	private final InfoMessage infoMessage;
	private List<ValidationMessage> messages = new ArrayList<ValidationMessage>();

	public OutputMetadataTreeNodeInfoMessageLogger(InfoMessage infoMessage, EventBus bus) {
		this.infoMessage = infoMessage;
		bus.registerListener(DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW, new IValidatedDataMapperFlowListener() {
			@Override
			public void onValidatedDataMapperFlow(List<ValidationMessage> validationMessages) {
				messages = validationMessages;
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_TARGET_METADATA_ELEMENT_SELECTED, new DefaultTreeMetadataElementSelectedListener() {
			@Override
			public void onFieldSelected(FieldMetadata field) {
				showMessageFor(field);
			}
		});
	}

	protected void showMessageFor(FieldMetadata field) {
		if (infoMessage.isDisposed()) {
			return;
		}
		for (ValidationMessage message : messages) {
			if (field != null && field.equals(message.getTargetField())) {
				infoMessage.showErrorMessage(message.getErrorMessage());
				return;
			}
		}
		infoMessage.hideMessage();
	}
}
