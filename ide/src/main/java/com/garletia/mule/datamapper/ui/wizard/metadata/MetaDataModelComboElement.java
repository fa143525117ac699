/*
 * Pairs a display label and an expression with a metadata model for one combo entry. Equality and
 * hash code use only the model, so two entries with different labels or expressions but equal
 * models count as the same, and two null models are equal.
 */
package com.garletia.mule.datamapper.ui.wizard.metadata;

import org.mule.common.metadata.MetaDataModel;

public class MetaDataModelComboElement {

	private String expression;
	private MetaDataModel model;
	private String label;

	public MetaDataModelComboElement(String label, String expression, MetaDataModel model) {
		super();
		this.label = label;
		this.expression = expression;
		this.model = model;
	}

	public String getLabel() {
		return label;
	}

	public String getExpression() {
		return expression;
	}

	public MetaDataModel getModel() {
		return model;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the model alone, matching equals, so equal entries always share a hash.
		result = prime * result + ((model == null) ? 0 : model.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MetaDataModelComboElement other = (MetaDataModelComboElement) obj;
		if (model == null) {
			if (other.model != null)
				return false;
		} else if (!model.equals(other.model))
			return false;
		return true;
	}
}
