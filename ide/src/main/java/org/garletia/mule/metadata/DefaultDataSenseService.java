/*
 * Fetches DataSense metadata for one message processor node of a project. Incoming and outgoing
 * metadata come from a new MetadataPropagationManager on every call, so nothing is cached. The two
 * MetaDataModel methods then narrow that metadata with an expression read from the node: input-ref
 * for the incoming side and target for the outgoing side. When that property is empty they use
 * "payload".
 */
package org.garletia.mule.metadata;

import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.model.messageflow.IMessageFlowNode;
import org.mule.tooling.model.messageflow.Property;
import org.mule.tooling.model.messageflow.util.IMessageProcessorNode;
import org.mule.tooling.model.messageflow.util.PropertiesUtils;
import org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData;
import org.mule.tooling.ui.modules.core.metadata.MetadataPropagationManager;
import org.mule.tooling.ui.modules.core.metadata.resolver.script.MetaDataModelScriptResolver;

public class DefaultDataSenseService implements IDataSenseService{
	
	/**
	 * Holds the project, not a name; it is passed to the propagation manager and to the script
	 * resolver.
	 */
	private IMuleProject projectName;
	/**
	 * The node's getValue must be an IMessageFlowNode for the two model methods.
	 */
	private IMessageProcessorNode<?> node;

	public DefaultDataSenseService(IMessageProcessorNode<?> editPart, IMuleProject projectName) {
		this.projectName = projectName;
		this.node = editPart;
	}
	
	@Override
	public MetaDataModel retrieveIncomingMetaDataModel() {
		ConnectorMetaData incomingMetaData = new MetadataPropagationManager().getIncomingMetadata(node, projectName);
		IMessageFlowNode dm = (IMessageFlowNode) node.getValue();
		Property property = dm.getProperties().getProperty("input-ref");
		String input = "payload";
		if (!PropertiesUtils.isEmpty(property)) {
			input = property.getValue();
		}
		if (incomingMetaData != null) {
			MetaDataModelScriptResolver metaDataModelScriptResolver = new MetaDataModelScriptResolver(projectName);
			return metaDataModelScriptResolver.resolve(incomingMetaData.getMetadata(), input);
		}
		return null;
	}

	@Override
	public MetaDataModel retrieveOutgoingMetaDataModel() {
		ConnectorMetaData outgoingMetaData = new MetadataPropagationManager().getExpectedOutputMetadata(node, projectName);
		IMessageFlowNode dm = (IMessageFlowNode) node.getValue();
		Property property = PropertiesUtils.getProperty(dm, "target");
		String target = "payload";
		if (!PropertiesUtils.isEmpty(property)) {
			target = property.getValue();
		}
		if (outgoingMetaData != null) {
			MetaDataModelScriptResolver metaDataModelScriptResolver = new MetaDataModelScriptResolver(projectName);
			return metaDataModelScriptResolver.resolve(outgoingMetaData.getMetadata(), target);
		}
		return null;
	}

	@Override
	public ConnectorMetaData retrieveOutgoingMetadata() {
		return new MetadataPropagationManager().getExpectedOutputMetadata(node, projectName);
	}

	@Override
	public ConnectorMetaData retrieveIncomingMetadata() {
		return new MetadataPropagationManager().getIncomingMetadata(node, projectName);
	}

}
