/*
 * Shared base for the spreadsheet reader and writer properties. Subclasses supply getComponent,
 * and this class stores the sample file path in "__dataSourceDefinition" on that component. It
 * also builds a vertical spreadsheet mapping from association metadata and serializes it to XML
 * with JAXB. createMapping steps below the first top-level field, which is the sheet, and adds one
 * header group per non-internal child, placed by that child's "__sourcePath".
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup;
import com.tordarel.gui.editors.spreadsheet.mapping.model.SpreadsheetMapping;
import com.tordarel.gui.editors.spreadsheet.properties.Orientation;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IXlsFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Point;

public abstract class XlsFormatProperties extends MappingFormatProperties implements IXlsFormatProperties {

	/**
	 * Handed to the file-based data source definition built in getDataSourceDefinition.
	 */
	private IProject project;

	public XlsFormatProperties(ETLGraph graph, IProject project) {
		super(graph);
		this.project = project;
	}

	/**
	 * The metadata's first field must exist and be the sheet FieldMetadata; an empty field list
	 * makes get(0) throw.
	 */
	protected SpreadsheetMapping createMapping(IMetadataAssociation association, boolean input) {
		SpreadsheetMapping mapping = new SpreadsheetMapping();
		mapping.setOrientation(Orientation.VERTICAL);
		mapping.setWriteHeader(true);

		GraphMetadata metadata = input ? association.getInput() : association.getOutput();
		// Skip the sheet level and map the fields below it.
		FieldMetadata sheetFields = (FieldMetadata) metadata.getFields().get(0);
		for (FieldMetadata field : sheetFields.getChildFields()) {
			// Internal fields get no header group, so they never appear in the mapping.
			if (!TreeMetadataUtils.isInternalField(field)) {
				Point coord = getCoord(field);
				HeaderRangesGroup group = new HeaderRangesGroup(coord);
				// Each group gets a skip of 1 and is bound to the field by its name.
				group.setSkip(1);
				group.setCloverField(field.getName().getValue());
				mapping.addHeaderRangesGroup(group);
			}
		}
		return mapping;
	}

	/**
	 * A path "5/1" gives tokens ["5","1"] and Point(x=1, y=4): column as x, zero-based row as y. A
	 * missing property, fewer than two tokens or non-numeric tokens throw.
	 */
	private Point getCoord(FieldMetadata field) {
		// The __sourcePath property is xpath-like ('row/column', rows starting at 1), so just split and parse.
		ExString src = (ExString) field.getPropertyValue("__sourcePath");
		String[] tokens = src.getValue().split("/");
		return new Point(Integer.valueOf(tokens[1]), Integer.valueOf(tokens[0]) - 1);
	}

    protected String serializeMapping(SpreadsheetMapping mapping) {
		StringWriter writer = null;
	    try {
			// A fresh JAXB context is created on every call, and any failure is rethrown
			// unchecked.
			JAXBContext ctx = JAXBContext.newInstance(SpreadsheetMapping.class);
			Marshaller marshal = ctx.createMarshaller();
			marshal.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			writer = new StringWriter();
			marshal.marshal(mapping, writer);
			return writer.toString();
	    } catch (Exception e) {
	        throw new RuntimeException(e);
	    } finally {
	    	// Runs on both paths; the writer is still null if the failure happened before it was
	    	// created, which closeQuietly accepts.
	    	IOUtils.closeQuietly(writer);
	    }
    }

    @Override
    public MappingFormat getMappingFormat() {
        return MappingFormat.XLS;
    }

    @Override
    public IMetadataDataSourceDefinition getDataSourceDefinition() {
        // Returns null when no sample path is stored, so callers must check before using the
        // definition.
        return StringUtils.isEmpty(getFileDataSource()) ? null 
            : new FileBasedMetadataDataSourceDefinition(getFileDataSource(), FileBasedMetadataDataSourceDefinition.FileType.SAMPLE, this.project);
    }

    @Override
	public String getFileDataSource() {
		Object propertyValue = getComponent().getPropertyValue("__dataSourceDefinition");
		// Reads back whatever setFileDataSource stored, as text.
		return propertyValue==null ? null : propertyValue.toString();
	}

	@Override
	public void setFileDataSource(String filePath) {
	    getComponent().setPropertyValue("__dataSourceDefinition", new ExString(filePath));
	}
}
