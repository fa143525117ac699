/*
 * Builds GraphMetadata objects with a random UUID id, each holding one top-level delimited record
 * named DEFAULT_NEW_RECORD_NAME that carries field and record delimiter properties. The list and
 * simple variants reuse the empty builder and then tag the metadata with a DataStructure through
 * TreeMetadataUtils. addField creates a field under the root record and normalizes the requested
 * name. It makes the name unique against a per-metadata field cache in declaredFields, then
 * registers the field both in the metadata and in that cache. The cache is filled from
 * TreeMetadataUtils.getFields on the first lookup for a metadata id, and after that only addField
 * updates it.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aldetec.util.string.StringUtils;

public class MetadataFactory implements IMetadataFactory {
	
	public static final String ALL_CARRIER_RETURN = "\\n\\\\|\\r\\n\\\\|\\r"; //$NON-NLS-1$

	public static final String DEFAULT_DELIMITER = ","; //$NON-NLS-1$

	public static final String DATA_STRUCTURE_TYPE = "_dataStructure"; //$NON-NLS-1$
	
	public static final String KEY_FIELD_ID = "_id"; //$NON-NLS-1$

	public static final String METADATA_PARENT_ID = "_metadataParentId"; //$NON-NLS-1$
	
	public static final String PARENT_KEY_FIELD_ID = "_parent_id"; //$NON-NLS-1$
	
	public static final String DEFAULT_NEW_RECORD_NAME = "recordName"; //$NON-NLS-1$
	
	/**
	 * Maps a metadata id to its field names and fields; getFields fills it lazily, addField
	 * extends it, and nothing here ever removes an entry.
	 */
	private Map<String, Map<String, FieldMetadata>> declaredFields = new HashMap<String, Map<String, FieldMetadata>>();

	@Override
	public GraphMetadata createLookupTableMetadata() {
		return createEmptyMetadata(DEFAULT_DELIMITER, ALL_CARRIER_RETURN);
	}

	@Override
	public GraphMetadata createUserDefinedLookupTableMetadata() {
		// Unlike the other builders, user-defined lookup tables get a plain newline as the record
		// delimiter.
		return createEmptyMetadata(DEFAULT_DELIMITER, "\n"); //$NON-NLS-1$
	}

	@Override
	public GraphMetadata createEmptyMetadata() {
		return createEmptyMetadata(DEFAULT_DELIMITER, ALL_CARRIER_RETURN);
	}

	/**
	 * The top-level record is created with a null parent field, which makes it the root that
	 * createField later hangs new fields under.
	 */
	private GraphMetadata createEmptyMetadata(String delimiter, String recordDelimiter) {
		GraphMetadata createMetadata = createMetadata();
		FieldMetadata toplevelRecord = new FieldMetadata(createMetadata, null);
		toplevelRecord.setName(new ExString(DEFAULT_NEW_RECORD_NAME));
		toplevelRecord.setType(new ExString("delimited")); //$NON-NLS-1$
		toplevelRecord.setPropertyValue("fieldDelimiter", new ExString(delimiter)); //$NON-NLS-1$
		toplevelRecord.setPropertyValue("recordDelimiter", new ExString(recordDelimiter)); //$NON-NLS-1$
		createMetadata.getFields().add(toplevelRecord);
		return createMetadata;
	}

	/**
	 * Each call yields a fresh random id, so every new metadata gets its own entry in
	 * declaredFields; this method is protected so subclasses can override it.
	 */
	protected GraphMetadata createMetadata() {
      return new GraphMetadata(UUID.randomUUID().toString());
	}

	@Override
	public GraphMetadata createListMetadata() {
		return createListMetadata(DEFAULT_DELIMITER);
	}

	@Override
	public GraphMetadata createListMetadata(String delimiter) {
		GraphMetadata createEmptyMetadata = createEmptyMetadata(delimiter, ALL_CARRIER_RETURN);
		TreeMetadataUtils.setDataStructure(createEmptyMetadata, DataStructure.SINGLE_DIMENSIONAL_COLLECTION);
		return createEmptyMetadata;
	}

	@Override
	public GraphMetadata createSimpleMetadata() {
		GraphMetadata createEmptyMetadata = createEmptyMetadata();
		TreeMetadataUtils.setDataStructure(createEmptyMetadata, DataStructure.OBJECT);
		return createEmptyMetadata;
	}
	
	/**
	 * The map is built only once per metadata id; if two fields share a name, the later one in the
	 * list replaces the earlier in the map.
	 */
	protected Map<String, FieldMetadata> getFields(GraphMetadata metadata) {
		if (!declaredFields.containsKey(metadata.getId())) {
			List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
			Map<String, FieldMetadata> fieldMap = new HashMap<String, FieldMetadata>();
			for (FieldMetadata fieldMetadata : fields) {
				fieldMap.put(fieldMetadata.getName().getValue(), fieldMetadata);
			}
			declaredFields.put(metadata.getId(), fieldMap);
		}
		return declaredFields.get(metadata.getId());
	}

	/**
	 * The counter restarts at 1 on every call; for example, with "name" and "name_1" already
	 * present, the loop tries "name_1" and then returns "name_2".
	 */
	private String getUniqueFieldName(GraphMetadata metadata, String normalizeName) {
		Map<String, FieldMetadata> fieldMap = getFields(metadata);
		String name = normalizeName;
		int i = 1;			
		while (fieldMap.containsKey(name)) {
			name = normalizeName + "_" + i; //$NON-NLS-1$
			i++;
		}
		return name;
	}

	@Override
	public MetadataFactory addField(GraphMetadata parentMetadata, 
							String name, String format, Long size, IMetadataType type, Map<String, String> properties) {
		
		FieldMetadata fieldMetadata = createField(parentMetadata);
		// The stored name is the normalized, de-duplicated form, while the label keeps the
		// caller's raw text.
		String normalizeName = StringUtils.normalizeName(name);
		String uniqueName = getUniqueFieldName(parentMetadata, normalizeName);
		fieldMetadata.setName(new ExString(uniqueName));
		fieldMetadata.setLabel(new ExString(name));
		type.setTypeToField(fieldMetadata);
		// A null size ends up stored as the text "null", because String.valueOf is called on the
		// object.
		fieldMetadata.setSize(new ExString(String.valueOf(size)));
		fieldMetadata.setPropertyValue("format", new ExString(format)); //$NON-NLS-1$
		
		// Properties must not be null; because they are applied after "format", an entry with that
		// key overrides the format argument.
		for (Map.Entry<String, String> property : properties.entrySet()) {
			fieldMetadata.setPropertyValue(property.getKey(), new ExString(property.getValue()));
		}
		
		TreeMetadataUtils.addField(parentMetadata, fieldMetadata);
		// Registering the final name lets the next addField with the same name pick the next
		// suffix.
		getFields(parentMetadata).put(fieldMetadata.getName().getValue(), fieldMetadata);
		
		return this;
	}

	protected FieldMetadata createField(GraphMetadata parentMetadata) {
		return new FieldMetadata(parentMetadata, TreeMetadataUtils.getRootField(parentMetadata));
	}

}
