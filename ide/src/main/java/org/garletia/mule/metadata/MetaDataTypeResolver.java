/*
 * Picks a mapping format for a metadata model through ordered instanceof checks, where the first
 * match wins. The data type is only looked at for JSON, after every class check has failed.
 */
package org.garletia.mule.metadata;

import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import org.mule.common.metadata.DefinedMapMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.ParameterizedMapMetaDataModel;
import org.mule.common.metadata.PojoMetaDataModel;
import org.mule.common.metadata.SimpleMetaDataModel;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.common.metadata.datatype.DataType;

public class MetaDataTypeResolver {

	/**
	 * A list recurses into its element model, so a list of POJOs gives JAVA. Defined maps give
	 * MAP, but parameterized maps and simple models give JAVA. Null comes back when no case
	 * matches.
	 */
	public static MappingFormat getFormat(MetaDataModel model) {
		if (model instanceof DefinedMapMetaDataModel) {
			return MappingFormat.MAP;
		}
		
		if (model instanceof PojoMetaDataModel) {
			return MappingFormat.JAVA;
		}
		
		if (model instanceof ListMetaDataModel) {
			return getFormat(((ListMetaDataModel)model).getElementModel());
		}
		
		if (model instanceof ParameterizedMapMetaDataModel) {
			return MappingFormat.JAVA;
		}
		
		if (model instanceof XmlMetaDataModel) {
			return MappingFormat.XML;
		}
		
		if (model instanceof SimpleMetaDataModel) {
			// TODO: valid for dates, String or direct java objects, not??
			return MappingFormat.JAVA;
		}
		
		// Reached only when none of the model classes above matched.
		if (model.getDataType() == DataType.JSON) {
			return MappingFormat.JSON;
		}
		
		return null;
	}


}
