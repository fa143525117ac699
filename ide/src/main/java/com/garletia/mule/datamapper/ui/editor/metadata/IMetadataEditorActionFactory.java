/*
 * Builds the JFace Actions used by a metadata editor: adding a field, removing a metadata,
 * removing selected fields and editing a field. Each factory method receives the event bus and the
 * GEF command stack, along with the model objects that the returned action works on.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.mule.tooling.utils.eventbus.EventBus;

public interface IMetadataEditorActionFactory {

	public Action createAddFieldAction(EventBus bus, CommandStack stack, boolean isDynamic, XPath selectedPath, GraphMetadata metadataModel, IDataMapperFlow dataMapper);

	public Action createRemoveMetadataAction(EventBus bus, CommandStack commandStack, GraphMetadata model, IDataMapperFlow dataMapperModel, boolean fromDataMapper);

	/**
	 * The removal action gets the whole list of selected fields, so one action can remove several
	 * fields, together with the flow and the current association.
	 */
	public Action createRemoveFieldAction(EventBus bus, CommandStack commandStack, List<FieldMetadata> selectedFields, IDataMapperFlow dataMapperModel, IMetadataAssociation currentAssociation);

	public Action createEditFieldAction(EventBus bus, CommandStack commandStack, FieldMetadata selectedField);
}
