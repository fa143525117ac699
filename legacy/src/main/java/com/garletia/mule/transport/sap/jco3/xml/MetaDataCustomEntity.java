/*
 * Mutable holder that pairs an XML template, a schema string and a list of schema streams with the
 * SapType they describe; the constructor and setters store each value as given.
 */
package com.garletia.mule.transport.sap.jco3.xml;

import com.garletia.mule.transport.sap.SapType;

import java.io.InputStream;
import java.util.List;

    public class MetaDataCustomEntity {
    	
	    private SapType type;
	    private String xmlTemplate;
	    private String schema;
	    /**
	     * Keeps the caller's list itself rather than a copy, so later changes to that list show
	     * through getSchemas.
	     */
	    private List<InputStream> schemas;

		public MetaDataCustomEntity(String xmlTemplate, String schema, List<InputStream> schemas, SapType type) {
			this.xmlTemplate = xmlTemplate;
			this.schema = schema;
			this.schemas = schemas;
			this.type = type;
		}

		public SapType getType() {
			return type;
		}
		
		public void setType(SapType type) {
			this.type = type;
		}
		
		public String getXmlTemplate() {
			return xmlTemplate;
		}
		
		public void setXmlTemplate(String xmlTemplate) {
			this.xmlTemplate = xmlTemplate;
		}
		
		public String getSchema() {
			return schema;
		}
		
		public void setSchema(String schema) {
			this.schema = schema;
		}
		
		public List<InputStream> getSchemas() {
			return schemas;
		}

		public void setSchemas(List<InputStream> schemas) {
			this.schemas = schemas;
		}
	}
