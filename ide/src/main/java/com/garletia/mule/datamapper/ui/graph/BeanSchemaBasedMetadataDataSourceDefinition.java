/*
 * Holds a bean schema object chosen as a metadata data source, set once by the constructor and
 * returned by the getter.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

public class BeanSchemaBasedMetadataDataSourceDefinition implements
		IMetadataDataSourceDefinition {

	private SchemaObject beanSelectedSchema;
 
	public BeanSchemaBasedMetadataDataSourceDefinition(
			SchemaObject schemaObject) {
		this.beanSelectedSchema= schemaObject;
	}
	
	public SchemaObject getSchemaObject(){
		return this.beanSelectedSchema;
	}

}
