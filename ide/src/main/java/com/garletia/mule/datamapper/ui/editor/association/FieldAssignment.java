package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.tordarel.gui.model.FieldMetadata;

/**
 * An input field assigned to an output field or output argument within one association.
 */
public class FieldAssignment extends AbstractAssignment {

	private FieldMetadata source;
	/**
	 * Fixed at construction, while the source and target can still be replaced later.
	 */
	private final IMetadataAssociation parentAssociation;

	public FieldAssignment(FieldMetadata source, Object target, IMetadataAssociation parentAssociation) {
		this.source = source;
		this.parentAssociation = parentAssociation;
		// The target is kept in AbstractAssignment, so it is set through the inherited setter.
		setTarget(target);
	}

	public FieldMetadata getSource() {
		return source;
	}

	public void setSource(FieldMetadata source) {
		this.source = source;
	}

	public IMetadataAssociation getParentAssociation() {
		return parentAssociation;
	}
}
