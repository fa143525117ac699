/*
 * Gives every ITreeMetadataElementSelectedListener callback an empty body, so a subclass can
 * override only the selections it cares about and inherit no-ops for the rest.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;

/**
 * Every method here is empty, so registering this class directly means selection events reach it
 * with no effect.
 */
public class DefaultTreeMetadataElementSelectedListener implements ITreeMetadataElementSelectedListener {

	@Override
	public void onFieldSelected(FieldMetadata element) {
	}

	@Override
	public void onXPathSelected(MetadataXPathElement element) {
	}

	@Override
	public void onInputArgumentSelected(InputArgument element) {
	}

	@Override
	public void onRuleSelected(IMetadataRule element) {
	}

	@Override
	public void onGraphElementSelected(GraphMetadata element) {
	}

	@Override
	public void onElementUnselected() {
	}

	@Override
	public void onOutputArgument(OutputArgument metadataElement) {
	}

}
