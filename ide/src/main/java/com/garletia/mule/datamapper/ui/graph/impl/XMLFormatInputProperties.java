/*
 * Configures the XML reader component of a graph. The component is looked up on first use and
 * cached, and every property getter and setter here goes through it. Building the tree mapping
 * first runs the base step, then stores reader mapping text from TreeMappingProducerImpl under
 * "mapping", and finally makes sure a charset is set. Error policy and maximum error count are
 * component properties with fallbacks when unset, and DataSense metadata comes from the service's
 * incoming model.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IXMLFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeMappingProducerImpl;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.runtime.server.ServerDefinition;
import org.garletia.mule.metadata.IDataSenseService;

/**
 * Xml reader job configuration
 */
public class XMLFormatInputProperties extends XMLFormatProperties implements IXMLFormatInputProperties {

	/**
	 * Cached reader component, null until getComponent first searches for it.
	 */
	private ETLComponent readerComponent;

	public XMLFormatInputProperties(ETLGraph component, IDataSenseService service, IProject project) {
		super(component, service, project);
	}

	private String createTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// Passes true to the producer's reader method; the writer side calls
		// createTreeWriterMapping, which takes no such flag.
		return new TreeMappingProducerImpl().createTreeReaderMapping(serverDefinition, mappings, true, MappingFormat.XML, this, accessor);
	}

	public static XMLFormatInputProperties fromComponent(ETLGraph component, IDataSenseService service, IProject project) {
		return new XMLFormatInputProperties(component, service, project);
	}

	@Override
	public void initDefaults() {
		super.initDefaults();
		// After the base defaults, the encoding is set to Encoding.getDefault().
		setEncoding(Encoding.getDefault());
	}

	public String getCharacterSetPropertyName() {
		return "charset";
	};

	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		super.buildTreeMappingDefinition(serverDefinition, mappings, accessor);
		getComponent().setPropertyValue("mapping", createTreeMapping(serverDefinition, mappings, accessor));
		// Make sure the charset is always set to a non-empty value.
		ExString charsetProp = (ExString) getComponent().getPropertyValue("charset");
		// A null or empty charset is reset to the component's own default for that property.
		if (charsetProp == null || StringUtils.isEmpty(charsetProp.getValue())) {
			getComponent().setPropertyToDefault("charset");
		}
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		addMappingToReader(mapping);
	}

	@Override
	protected ETLComponent getComponent() {
		// The search runs once and later calls reuse the result; if it yields null, the next call
		// searches again.
		if (readerComponent == null) {
			readerComponent = searchReaderComponent();
		}
		return readerComponent;
	}

	@Override
	public void setErrorPolicy(ErrorPolicy policy) {
		getComponent().setPropertyValue("dataPolicy", new ExString(policy.getValue()));
	}

	@Override
	public ErrorPolicy getErrorPolicy() {
		ExString errorPolicyValue = (ExString) getComponent().getPropertyValue("dataPolicy");
		// A missing property, a null value or blank text all mean STRICT.
		if (errorPolicyValue == null || errorPolicyValue.getValue() == null || errorPolicyValue.getValue().trim().equals("")) {
			return ErrorPolicy.STRICT;
		}
		// The stored text is upper-cased before lookup, so a lower-case "strict" still resolves;
		// text matching no constant makes valueOf throw IllegalArgumentException.
		return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());
	}

	@Override
	public void setMaxErrorCount(int max) {
		// Zero is not stored as a number; the property is set to null instead, and
		// getMaxErrorCount returns 0 whenever the property is not set.
		if (max != 0) {
			getComponent().setPropertyValue("maxErrorCount", new ExInteger(max));
		} else {
			getComponent().setPropertyValue("maxErrorCount", null);
		}
	}

	@Override
	public int getMaxErrorCount() {
		if (getComponent().isPropertySet("maxErrorCount")) {
			return ((ExInteger) getComponent().getPropertyValue("maxErrorCount")).getValue();
		}
		return 0;
	}

	@Override
	protected IMetadataDataSourceDefinition getDataSenseMetadata() {
		MetaDataModel inputMetadata = getService().retrieveIncomingMetaDataModel();
		// A null incoming model yields null instead of a wrapper.
		return inputMetadata == null ? null : new MetaDataModelDataSourceDefinition(inputMetadata);
	}

}
