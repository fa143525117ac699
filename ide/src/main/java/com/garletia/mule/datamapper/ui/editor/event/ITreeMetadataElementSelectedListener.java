/*
 * Selection callback for metadata tree elements, with one method per kind of selected object.
 * SourceMetadataElementSelectedEvent and TargetMetadataElementSelectedEvent both dispatch to it.
 * They pick a method by testing the runtime type of the selected object, and a null selection goes
 * to onElementUnselected. A handler registered for both event types gets the same callbacks for
 * either tree.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface ITreeMetadataElementSelectedListener extends IEventHandler {

	void onFieldSelected(FieldMetadata field);

	void onXPathSelected(MetadataXPathElement xpathElement);

	/**
	 * Called by SourceMetadataElementSelectedEvent; TargetMetadataElementSelectedEvent has no
	 * branch that reaches it.
	 */
	void onInputArgumentSelected(InputArgument inputArgument);

	void onRuleSelected(IMetadataRule rule);

	void onGraphElementSelected(GraphMetadata graph);

	/**
	 * Both selection events in this package call this when the object they carry is null.
	 */
	void onElementUnselected();

	void onOutputArgument(OutputArgument outputArgument);
}
