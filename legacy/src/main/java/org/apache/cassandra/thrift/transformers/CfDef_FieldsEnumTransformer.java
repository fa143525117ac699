package org.apache.cassandra.thrift.transformers;

import org.apache.cassandra.thrift.CfDef;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Converts a string into a CfDef._Fields constant by its exact enum name.
 */
public class CfDef_FieldsEnumTransformer extends AbstractTransformer implements DiscoverableTransformer {
	private int weighting = 1;

	public CfDef_FieldsEnumTransformer() {
		// Only String sources are registered.
		registerSourceType(DataTypeFactory.create(String.class));
		setReturnClass(CfDef._Fields.class);
		setName("CfDef_FieldsEnumTransformer");
	}

	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		CfDef._Fields result = null;
		// Matching is case sensitive; an unknown name throws IllegalArgumentException and a null
		// source throws NullPointerException, neither wrapped in TransformerException.
		result = Enum.valueOf(CfDef._Fields.class, (String) src);
		return result;
	}

	@Override
	public int getPriorityWeighting() {
		return weighting;
	}

	@Override
	public void setPriorityWeighting(int weighting) {
		this.weighting = weighting;
	}

}
