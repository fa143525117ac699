/*
 * Accepts every XML statistics result, so no analyzed document is rejected.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class DefaultXmlStatisticsAcceptor implements IXmlStatisticsAcceptor {

	@Override
	public boolean accept(XMLTreeMetadataAnalyzer.XmlStatistics statistics) {
		return true;
	}
	
}
