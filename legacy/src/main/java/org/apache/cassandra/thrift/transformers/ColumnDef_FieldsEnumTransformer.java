package org.apache.cassandra.thrift.transformers;

import org.apache.cassandra.thrift.ColumnDef;
import org.mule.api.transformer.DiscoverableTransformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractTransformer;
import org.mule.transformer.types.DataTypeFactory;

/**
 * Converts a string into a ColumnDef._Fields constant by its exact enum name.
 */
public class ColumnDef_FieldsEnumTransformer extends AbstractTransformer implements DiscoverableTransformer {
	private int weighting = 1;

	public ColumnDef_FieldsEnumTransformer() {
		// Only String sources are registered for this conversion.
		registerSourceType(DataTypeFactory.create(String.class));
		setReturnClass(ColumnDef._Fields.class);
		setName("ColumnDef_FieldsEnumTransformer");
	}

	@Override
	protected Object doTransform(Object src, String encoding) throws TransformerException {
		ColumnDef._Fields result = null;
		// An unknown or wrongly cased name throws IllegalArgumentException from Enum.valueOf,
		// which is not caught here.
		result = Enum.valueOf(ColumnDef._Fields.class,( (String) src));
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
