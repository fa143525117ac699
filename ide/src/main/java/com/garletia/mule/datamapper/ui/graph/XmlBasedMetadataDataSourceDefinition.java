package com.garletia.mule.datamapper.ui.graph;

/**
 * Holds the schema files and the global element name an XML data source is built from.
 */
public class XmlBasedMetadataDataSourceDefinition implements
		IMetadataDataSourceDefinition {

	private String globalElementName;
	private String []filePaths;
	
	/**
	 * The array is stored as given, so later changes by the caller show through
	 * getSchemaFilePaths.
	 */
	public XmlBasedMetadataDataSourceDefinition(final String []filePaths,
			final String globalElementName) { 
		this.setSchemaFilePaths( filePaths );
		this.globalElementName = globalElementName;
	}

	/**
	 * @return the globalElementName
	 */
	public String getGlobalElement() {
		return globalElementName;
	}

	/**
	 * @param globalElementName
	 *            the globalElementName to set
	 */
	public void setGlobalElement(String globalElementName) {
		this.globalElementName = globalElementName;
	}

	/**
	 * @return the schema file paths
	 */
	public String[] getSchemaFilePaths() {
		return filePaths;
	}

	/**
	 * @param filePaths the schema file paths to set
	 */
	public void setSchemaFilePaths( String [] filePaths ) {
		this.filePaths = filePaths;
	}

}
