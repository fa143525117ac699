package com.garletia.mule.datamapper.ui.graph;

/**
 * Represents available properties to be defined in the CSV Format. The properties should be mapped to a value and the value will be selected through the UI widgets. 
 *
 */

public interface ICSVFormatProperties extends 
	IMappingFormatProperties,
	IEncodingPropertyAware, 
	QuotePropertyAware, 
	IFileDataSourcePropertyAware {

	/**
	 * A delimiter choice that supplies the field separator text.
	 */
	public interface IDelimiterPolicy {
		public String getFieldDelimiter();
	}

	/**
	 * The choices offered in the UI; setDelimiterPolicy is expected to receive one of them.
	 */
	public IDelimiterPolicy[] getAvailableDelimiterPolicies();

	public void setDelimiterPolicy(IDelimiterPolicy delimiterPolicy);

	public IDelimiterPolicy getDelimiterPolicy();

}
