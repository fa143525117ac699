package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

/**
 * Use instance of this interface as callback parameter of {@link XMLTreeMetadataAnalyzer}
 * in order to get invoked after each xml element processing.
 *
 */
public interface IXmlStatisticsAcceptor {
	/**
	 * Called after each XML element is processed; the meaning of the result is up to the analyzer.
	 */
	public boolean accept(XMLTreeMetadataAnalyzer.XmlStatistics statistics);
}
