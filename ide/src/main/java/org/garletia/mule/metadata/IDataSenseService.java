/*
 * Contract for getting a node's incoming and outgoing metadata, either raw as ConnectorMetaData or
 * narrowed to a MetaDataModel.
 */
package org.garletia.mule.metadata;

import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData;

public interface IDataSenseService {
	
	MetaDataModel retrieveIncomingMetaDataModel();

	MetaDataModel retrieveOutgoingMetaDataModel();
	
	ConnectorMetaData retrieveOutgoingMetadata();
	
	ConnectorMetaData retrieveIncomingMetadata();
}
