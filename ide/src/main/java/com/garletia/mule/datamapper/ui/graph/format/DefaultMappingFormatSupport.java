/*
 * Answers capability questions for one mapping format by forwarding each interface method to a
 * DefaultMappingFormatSupports helper, passing the format fixed at construction. No answer is
 * cached, so each call runs the helper's visitor again. Two methods forward under other names:
 * supportElementMappingCondition asks the helper's filtering table, and
 * supportOutputPropertiesEditor asks its properties editor table.
 */
package com.garletia.mule.datamapper.ui.graph.format;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.util.List;

public class DefaultMappingFormatSupport implements IMappingFormatSupports {

	/**
	 * Every query is asked about this format; it is never reassigned, and a null here would make
	 * each query fail when the helper calls visit on it.
	 */
	private MappingFormat format;
	
	private DefaultMappingFormatSupports mappingFormatSupports;
	
	public DefaultMappingFormatSupport(MappingFormat format) {
		super();
		this.format = format;
		// The helper has no fields, so one instance per wrapper is enough.
		mappingFormatSupports = new DefaultMappingFormatSupports();
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#getSupportedFieldTypes()
	 */
	public List<IMetadataType> getSupportedFieldTypes() {
		return mappingFormatSupports.getSupportedFieldTypes(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportTreeFormat()
	 */
	public boolean supportTreeFormat() {
		return mappingFormatSupports.supportTreeFormat(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportElementMappingCondition()
	 */
	public boolean supportElementMappingCondition() {
		// Element mapping conditions follow the filtering table: true for XML, Map, JSON and Bean,
		// false for Xls, CSV and fixed width.
		return mappingFormatSupports.supportFiltering(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportRootCollections()
	 */
	public boolean supportRootCollections() {
		return mappingFormatSupports.supportRootCollections(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportFieldFormating()
	 */
	public boolean supportFieldFormating() {
		return mappingFormatSupports.supportFieldFormating(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportCreateFromOpposite()
	 */
	public boolean supportCreateFromOpposite() {
		return mappingFormatSupports.supportCreateFromOpposite(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportEditMetadata()
	 */
	public boolean supportEditMetadata() {
		return mappingFormatSupports.supportEditMetadata(format);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports#supportOutputPropertiesEditor()
	 */
	public boolean supportOutputPropertiesEditor() {
		// The properties editor table sets true in every one of its callbacks.
		return mappingFormatSupports.supportPropertiesEditor(format);
	}

	

}
