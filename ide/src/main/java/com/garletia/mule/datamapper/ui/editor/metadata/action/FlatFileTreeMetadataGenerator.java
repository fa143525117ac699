package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.UniqueNames;
import com.garletia.mule.datamapper.ui.graph.IMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.string.StringUtils;

/**
 * This class creates delimited and fixed width metadata to serialize to flat files 
 *
 */
public class FlatFileTreeMetadataGenerator {

	
	/**
	 * A single list serves every call, so after each generate call it holds only the one
	 * GraphMetadata built by that call.
	 */
	private List <GraphMetadata> metadataList = new ArrayList<GraphMetadata>();
	
	private IMetadataFactory metadataFactory;

	/**
	 * Constructor
	 * @param metadataFactory the metadata factory to create the metadata model dependant objects
	 */
	public FlatFileTreeMetadataGenerator(IMetadataFactory metadataFactory) {
		this.metadataFactory = metadataFactory;
	}
	
	/**
	 * Generate the CSV metadata model
	 * 
	 * @param element
	 * @param mappingType 
	 * @return
	 */
	public List <GraphMetadata> generateCSVMetadata(TreeMetadataElement element,MetadataType mappingType){
		// The list is shared between calls, so each generate call clears it and the returned list
		// is overwritten by the next call on this generator.
		metadataList.clear();
		// CSV metadata carries the element's field delimiter, unlike the fixed width form.
		GraphMetadata graphMetadata = metadataFactory.createListMetadata(element.getDelimiter().getFieldDelimiter());
		// The metadata name is the normalized element name, not the raw local part.
		graphMetadata.setName(StringUtils.normalizeName(element.getName()));
		UniqueNames.makeFieldsNameUnique(graphMetadata);
		metadataList.add(graphMetadata);
		addChildren(element, graphMetadata);
		// This runs after the children are added so the flag lands on the last real field, before
		// the id field is appended.
		setEofAsDelimiter(graphMetadata);
		graphMetadata.setType("delimited");//$NON-NLS-1$
		// Lookup metadata gets no artificial id field; input and output do.
		if(mappingType != MetadataType.Lookup) {
			FieldMetadata idField = addIdField(graphMetadata,mappingType);
			// The id field goes last in CSV, after the eofAsDelimiter flag has been set on the
			// last real field.
			TreeMetadataUtils.addField(graphMetadata, idField);
		}
		return metadataList;
	}

	/**
	 * Add an artificial internal field to the metadata model
	 * 
	 * @param graphMetadata the graph metadata model to add the artificial field
	 * @param mappingType the type of mapping
	 */
	public FieldMetadata addIdField(GraphMetadata graphMetadata,
			MetadataType mappingType) {
		// The field is created against the root field but not attached; callers must add it with
		// TreeMetadataUtils.addField.
		FieldMetadata field = new FieldMetadata(graphMetadata, TreeMetadataUtils.getRootField(graphMetadata));
		field.setName(new ExString("__id"));//$NON-NLS-1$
		field.setType(new ExString(DataFieldType.LONG.getName()));
		field.setPropertyValue("__artificialType", new ExString("_id"));//$NON-NLS-1$ //$NON-NLS-2$
		// Only input metadata fills the id automatically from a global row count; for output it is
		// left to be set.
		if(mappingType == MetadataType.Input) {
			// Output metadata gets the artificial marker but no auto filling; Lookup never reaches
			// this method from the generators.
			field.setPropertyValue("auto_filling", "global_row_count");//$NON-NLS-1$ //$NON-NLS-2$
		}
		return field;
	}
	

	/**
	 * Set the end of the graphMetadata as the delimiter.
	 * 
	 * @param graphMetadata
	 */
	protected void setEofAsDelimiter(GraphMetadata graphMetadata) {
		List<FieldMetadata> fields = TreeMetadataUtils.getRootField(graphMetadata).getChildFields();
		// An element with no child fields leaves the metadata unchanged here.
		if(!fields.isEmpty()){
			// Only the last direct child of the root field is flagged; earlier fields keep their
			// usual delimiter.
			FieldMetadata last = fields.get(fields.size()-1);
			last.setPropertyValue("eofAsDelimiter",new ExString("true"));//$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * Generate fixed width metadata
	 * 
	 * @param element
	 * @return
	 */
	public List<GraphMetadata> generateFixedWidthMetadata(TreeMetadataElement element,
			MetadataType metadataType) {
		metadataList.clear();
		GraphMetadata graphMetadata = metadataFactory.createListMetadata();
		graphMetadata.setName(StringUtils.normalizeName(element.getName()));
		graphMetadata.setType("fixed");//$NON-NLS-1$
		UniqueNames.makeFieldsNameUnique(graphMetadata);
		metadataList.add(graphMetadata);
		// Here the id record is added before the children, so in fixed width metadata it comes
		// first, while CSV appends it last.
		addIdRecord(metadataType,graphMetadata);
		addChildren(element, graphMetadata);
		// The id field is already first here, so an element with no field children gets the flag
		// on the id field itself.
		setEofAsDelimiter(graphMetadata);
		return metadataList;
	}

	/**
	 * Adds a default record id record to the metadata model
	 *  (not to lookup metadata) 
	 * @param metadataType
	 * @param graphMetadata
	 */
	private void addIdRecord(MetadataType metadataType,
			GraphMetadata graphMetadata) {
		// Lookup metadata gets no id record, so its first column is the first element field.
		if(metadataType != MetadataType.Lookup ) {
			FieldMetadata field = addIdField(graphMetadata, metadataType);
			// A fixed width record needs a size for every field; the id field is given 50.
			field.setSize(new ExString("50")); //$NON-NLS-1$
			TreeMetadataUtils.addField(graphMetadata, field);
		}
	}

	/**
	 * Handle a field and add it to the graph metadata model
	 * 
	 * @param field
	 * @param parentMetadata
	 */
	protected void handleField(TreeMetadataElement field,
			GraphMetadata parentMetadata) {
		// The width is passed for both CSV and fixed width; it is 10 unless setWidth was called,
		// and the format may be null.
		metadataFactory.addField(parentMetadata,field.getName(),field.getFormat(),field.getWidth(),field.getType(),new HashMap<String, String>());
	}

	/**
	 * Iterates over all the children of received element and add its fields 
	 * 
	 * @param element
	 * @param parentMetadata
	 */
	protected void addChildren(TreeMetadataElement element,
			GraphMetadata parentMetadata) {
		// getChildren is empty for a non-element node, so a field passed in gives metadata with no
		// columns beyond the id field.
		for (TreeMetadataElement field: element.getChildren()) {
			// Non-field children, such as nested elements, are skipped, so only direct fields
			// become columns.
			if(field.isField()){
				handleField(field, parentMetadata);
			}	
		}
	}
}
