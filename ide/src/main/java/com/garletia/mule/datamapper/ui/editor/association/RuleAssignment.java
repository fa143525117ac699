/*
 * Pairs a metadata rule, held as the source, with an arbitrary target object stored through the
 * inherited setTarget.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

public class RuleAssignment extends AbstractAssignment {

	private IMetadataRule source;

	public RuleAssignment(IMetadataRule source, Object target) {
		super();
		this.source = source;
		setTarget(target);
	}

	public IMetadataRule getSource() {
		return source;
	}

	public void setSource(IMetadataRule source) {
		this.source = source;
	}
	
	
}
