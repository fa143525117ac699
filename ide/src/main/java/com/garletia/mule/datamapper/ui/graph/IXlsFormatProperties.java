package com.garletia.mule.datamapper.ui.graph;

/**
 * Common interface for all XLS component format properties.
 * Some XLS properties are further implemented by IXlsInputProperties and IXlsOutputProperties.
 *
 */
public interface IXlsFormatProperties extends IMappingFormatProperties, IEncodingPropertyAware,
IFileDataSourcePropertyAware {

	/**
	 * Property key for the spreadsheet format; XLS_FORMAT and XLSX_FORMAT are the values it can
	 * take.
	 */
	String SPREADSHEET_FORMAT = "__spreadsheet_format";
	
	String XLS_FORMAT = "XLS";
	
	String XLSX_FORMAT = "XLSX";
}
