/*
 * Turns a MetaData input into combo entries: first a payload entry, then one entry per field in
 * the flow, session, inbound, outbound and record scopes, in that order. Any other input yields an
 * empty array. The provider keeps no state, so dispose and inputChanged have nothing to do.
 */
package com.garletia.mule.datamapper.ui.wizard.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.mule.common.metadata.DefaultUnknownMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataField;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.MetaDataProperties;
import org.mule.common.metadata.MetaDataPropertyScope;
import org.mule.tooling.ui.modules.core.metadata.MetadataModelHelper;

public class MetaDataModelComboElementContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {

	}

	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {

	}

	@Override
	public Object[] getElements(Object inputElement) {
		List<MetaDataModelComboElement> elements = new ArrayList<MetaDataModelComboElement>();
		if (inputElement instanceof MetaData) {
			MetaData metadata = (MetaData) inputElement;
			Object payload = metadata.getPayload();
			if (payload == null) {
				// A missing payload is replaced by an unknown model, so the payload entry is
				// always the first element.
				payload = new DefaultUnknownMetaDataModel();
			}
			// The payload is cast to MetaDataModel, so a payload of any other type throws
			// ClassCastException.
			elements.add(new MetaDataModelComboElement("Payload - " + MetadataModelHelper.getLabel((MetaDataModel) payload), "payload",
					(MetaDataModel) payload));
			addProperties("Flow Variable", "flowVars", metadata.getProperties(MetaDataPropertyScope.FLOW), elements);
			addProperties("Session Variable", "sessionVars", metadata.getProperties(MetaDataPropertyScope.SESSION), elements);
			addProperties("Inbound Property", "message.inboundProperties", metadata.getProperties(MetaDataPropertyScope.INBOUND),
					elements);
			addProperties("Outbound Property", "message.outboundProperties", metadata.getProperties(MetaDataPropertyScope.OUTBOUND),
					elements);
			addProperties("Record Variable", "recordVars", metadata.getProperties(MetaDataPropertyScope.RECORD), elements);
		}
		return elements.toArray(new MetaDataModelComboElement[elements.size()]);
	}

	protected void addProperties(String labelPrefix, String propertyPrefix, MetaDataProperties flowVariables,
			List<MetaDataModelComboElement> elements) {
		// A scope whose field set is null adds nothing. Within a scope, entries follow the set's
		// iteration order.
		if (flowVariables.getFields() != null) {
			Set<MetaDataField> fields = flowVariables.getFields();
			for (MetaDataField metaDataField : fields) {
				String metadataLabel = labelPrefix + " - " + metaDataField.getName();
				// For prefix "flowVars" and field "id", the label is "Flow Variable - id" and the
				// expression is flowVars["id"].
				String metadataExpression = propertyPrefix + "[\"" + metaDataField.getName() + "\"]";
				elements.add(new MetaDataModelComboElement(metadataLabel, metadataExpression, metaDataField.getMetaDataModel()));
			}
		}
	}

}
