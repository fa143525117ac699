package com.garletia.mule.datamapper.ui.editor.association;

/**
 * An assignment drawn as an arrow between the trees: a source, kept by the subclass, assigned to
 * a target (an output field or output argument).
 */
public abstract class AbstractAssignment {

	/**
	 * Stays null until setTarget is called; FieldAssignment sets it on construction.
	 */
	private Object target;

	public Object getTarget() {
		return target;
	}

	public void setTarget(Object target) {
		this.target = target;
	}
}
