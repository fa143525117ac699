package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

/**
 * Define an association between a function input argument and a target field.
 */
public class InputArgumentAssignment extends AbstractAssignment {

	/**
	 * Function input argument whose value is assigned to the target field.
	 */
	private InputArgument source;

	/**
	 * The target is stored through the base class setter.
	 */
	public InputArgumentAssignment(InputArgument source, FieldMetadata target) {
		this.source = source;
		setTarget(target);
	}

	public InputArgument getSource() {
		return source;
	}

	public void setSource(InputArgument source) {
		this.source = source;
	}

}
