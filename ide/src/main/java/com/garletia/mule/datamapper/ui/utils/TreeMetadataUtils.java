/*
 * Reads and writes tree-shaped mapping metadata that is kept as named properties on GraphMetadata
 * and FieldMetadata objects, and links these to the type and script layers for assignability
 * checks. Each GraphMetadata is expected to hold one root field at position 0 of getFields(). Its
 * visible fields are that root's child fields, so every field lookup, add, removal and sort goes
 * through getRootField. Parent links between metadata are stored as an id string in
 * "_metadataParentId" and resolved through an IMetadataContainer, which lets chains and depth
 * levels be found by walking upward. Paths, indexes, counters and flags are stored as text (mostly
 * ExString) and parsed back on read, with a fallback when the property is absent.
 */
package com.garletia.mule.datamapper.ui.utils;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.editors.metadata.MetadataUtils;
import com.tordarel.gui.model.ElementBase;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.ScriptToolsFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.graph.impl.DelimiterPolicy;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Every member is static and the class holds no state beyond the property-name constants.
 */
public class TreeMetadataUtils {
	/**
	 * Public so other code can test the same key; the value is stored as the text "true" or
	 * "false".
	 */
	public static final String FILTERED_METADATA_PROPERTY = "__filteredMetadata";
	private final static String SCALE_PROPERTY_NAME = "scale";
	private final static String LENGTH_PROPERTY_NAME = "length";
	private static final String CDATA = "__cdata";
	private static final String IMPLEMENTATION_CLASS = "__implementationClass";
	/**
	 * The count is stored as decimal text; see incrementReferenceCounter for how it grows.
	 */
	private static final String REFERENCE_COUNTER = "__referenceCounter";

	/**
	 * Returns only the last element name of the stored "__sourcePath", or null when no path
	 * property is set.
	 */
	public static String getMetadataXPathName(GraphMetadata metadata) {
		ExString path = (ExString) metadata.getPropertyValue("__sourcePath");
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			return xpath.getLastPathElementName();
		}
		return null;
	}
	
	
	public static XPath getMetadataXPath(GraphMetadata metadata) {
		ExString path = (ExString) metadata.getPropertyValue("__sourcePath");
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			return xpath;
		}
		return null;
	}
	
	/**
	 * Without "__index" this returns Integer.MAX_VALUE - 1, so unindexed metadata come after
	 * indexed ones in an ascending order; non-numeric text makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getMetadataIndex(GraphMetadata metadata) {
		ExString index = (ExString) metadata.getPropertyValue("__index");
		if (index != null) {
			return Integer.parseInt(index.toString());
		}
		return Integer.MAX_VALUE -1;
	}
	

	
	public static void resetReferenceCounter(GraphMetadata metadata){
		setReferenceCounter(metadata, 0);
	}
	
	
	/**
	 * Returns "12" when no length is stored; any stored value comes back as text, unvalidated.
	 */
	public static String getLength(FieldMetadata field){
		 return getPropertyValue(field, LENGTH_PROPERTY_NAME, "12");
	}
	
	/**
	 * Returns "2" when no scale is stored.
	 */
	public static String getScale(FieldMetadata field){
		return getPropertyValue(field, SCALE_PROPERTY_NAME, "2");
	}
	
	public static void setScale(FieldMetadata field, String scale) {
		field.setPropertyValue(SCALE_PROPERTY_NAME, new ExString(scale));
	}
	
	public static void setLength(FieldMetadata field, String length) {
		field.setPropertyValue(LENGTH_PROPERTY_NAME, new ExString(length));
	}
	
	/**
	 * Any non-null value is turned into text with toString, so ExString and plain stored objects
	 * both read back as strings.
	 */
	private static String getPropertyValue(ElementBase element, String propertyName, String defaultValue){
		Object propertyValue = element.getPropertyValue(propertyName);
		if (propertyValue == null){
			return defaultValue;
		}
		
		return propertyValue.toString();
	}
	
	private static void setReferenceCounter(GraphMetadata metadata, int referenceNumber) {
		metadata.setPropertyValue(REFERENCE_COUNTER, new ExString(String.valueOf(referenceNumber)));
	}
	
	/**
	 * An absent counter becomes 1, and a present one is parsed and increased: absent gives 1, "0"
	 * gives 1, "3" gives 4. Non-numeric text throws NumberFormatException.
	 */
	public static void incrementReferenceCounter(GraphMetadata metadata){
		Object referenceCount = metadata.getPropertyValue(REFERENCE_COUNTER);
		int references = 1;
		if (referenceCount != null) {
			references = Integer.parseInt(referenceCount.toString());
			references++;
		}
		setReferenceCounter(metadata, references);
	}
	
	/**
	 * Merges namespace URI to prefix entries from every metadata's source path into one map; a URI
	 * met again later overwrites its earlier prefix. Metadata without a path add nothing, since
	 * the walk stops at null.
	 */
	public static Map<String, String> getNamesSpacesDeclared(List<GraphMetadata> list){
		Map<String, String> result = new HashMap<String, String>();
		for (GraphMetadata graphMetadata : list) {
			XPath xpath = TreeMetadataUtils.getMetadataXPath(graphMetadata);
			fillDeclaredNameSpaces(result, xpath);
		}
		return result;
	}
	
	public static Map<String, String> getNamesSpacesDeclared(XPath xpath){
		Map<String, String> result = new HashMap<String, String>();
		fillDeclaredNameSpaces(result, xpath);
		return result;
	}
	
	
	/**
	 * Climbs from the given path through getParentPath until null, putting each level's URI and
	 * prefix. The map is keyed by URI and the outermost ancestor is visited last, so for a
	 * repeated URI the outermost prefix wins.
	 */
	private static void fillDeclaredNameSpaces(Map<String, String> result,
			XPath xpath) {
		while (xpath != null){
			QName nameWithPrefix = xpath.getNameWithPrefix();
			result.put(nameWithPrefix.getNamespaceURI(), nameWithPrefix.getPrefix());
			xpath = xpath.getParentPath();
		}
	}
	
	/**
	 * The delimiter is read from the root field, not from the GraphMetadata itself; null when
	 * "fieldDelimiter" is unset.
	 */
	public static ICSVFormatProperties.IDelimiterPolicy getDelimiter(GraphMetadata metadata){
		FieldMetadata topLevelField = getRootField(metadata);
		Object propertyValue = topLevelField.getPropertyValue("fieldDelimiter");

		return propertyValue != null ? DelimiterPolicy.createDelimiterPolicy(propertyValue.toString()) : null;
	}
	
	/**
	 * A null path stores an empty ExString instead of leaving the property unset, so
	 * getMetadataXPath still sees a non-null property and parses its empty value.
	 */
	public static void setMetadataXPath(GraphMetadata metadata,  XPath path){
		if (path != null) {
			metadata.setPropertyValue("__sourcePath", new ExString(path.toString()));
		} else {
			metadata.setPropertyValue("__sourcePath", new ExString());
		}
	}

	/**
	 * Absent gives false, and so does any text other than "true" in any letter case, per
	 * Boolean.parseBoolean.
	 */
	public static boolean isUseCData(FieldMetadata field) {
		Object cdata = field.getPropertyValue(CDATA);
		return cdata != null ? Boolean.parseBoolean(cdata.toString()) : false ; 
	}

	public static void setUseCData(FieldMetadata field, boolean useCData) {
		field.setPropertyValue(CDATA, new ExString(String.valueOf(useCData)));
	}

	public static XPath getFieldXPath(FieldMetadata field) {
		ExString path = (ExString) field.getPropertyValue("__sourcePath");
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			return xpath;
		}
		return null;
	}
	
	
	public static XPath getRuleXPath(FieldMetadata field) {
		ExString path = (ExString) field.getPropertyValue("__sourcePath");
		if (path != null) {
			XPath xpath = XPath.fromString(path.getValue());
			return xpath;
		}
		return null;
	}

	/**
	 * Falls back to the display label when no source path is stored, so sortFields always has a
	 * string to compare.
	 */
	public static String getFieldStringXPath(FieldMetadata field) {
		ExString path = (ExString) field.getPropertyValue("__sourcePath");
		if (path != null) {
			return path.getValue();
		}
		return getFieldLabel(field);
	}
	/**
	 * Without "__index" the field's position among its parent metadata's visible fields is used,
	 * which is -1 if the field is not in that list.
	 */
	public static int getFieldIndex(FieldMetadata field) {
		ExString index = (ExString) field.getPropertyValue("__index");
		if (index != null) {
			return Integer.parseInt(index.toString());
		}
		return getFields(field.getParentMetadata()).indexOf(field);
	}

	/**
	 * The stored text must match an enum constant name exactly, otherwise valueOf throws
	 * IllegalArgumentException; null when unset.
	 */
	public static MetadataType getMetadataType(GraphMetadata metadata) {
		Object metadataType = metadata.getPropertyValue("_type");
		if (metadataType != null){
			return  MetadataType.valueOf(metadataType.toString());
		}
		return null;
	}

	public static GraphMetadata getParent(GraphMetadata metadata,
			IMetadataContainer metadataAccessor) {
		ExString parentIdProp = (ExString) metadata.getPropertyValue("_metadataParentId");
		if (parentIdProp != null){
			return metadataAccessor.getMetadataById(parentIdProp.getValue());
		}
		return null;
	}
	public static String getParentId(GraphMetadata metadata) {
		ExString parentIdProp = (ExString) metadata.getPropertyValue("_metadataParentId");
		if (parentIdProp != null){
			return parentIdProp.getValue();
		}
		return null;
	}

	/**
	 * Returns the first parentless metadata in the collection's iteration order, or null if there
	 * is none.
	 */
	public static GraphMetadata getRootGraphMetadata(
			Collection<GraphMetadata> allMetadata) {
		for (GraphMetadata graphMetadata : allMetadata) {
			if (isRootNode(graphMetadata)) {
				return graphMetadata;
			}
		}
		return null;
	}

	public static List<GraphMetadata> getRootMetadata(
			Collection<GraphMetadata> allMetadata) {
		List<GraphMetadata> rootMetadata = new ArrayList<GraphMetadata>();
		for (GraphMetadata graphMetadata : allMetadata) {
			if (isRootNode(graphMetadata)) {
				rootMetadata.add(graphMetadata);
			}
		}
		return rootMetadata;
	}

	/**
	 * Sorts the root field's child list in place by source path text, or by label where no path is
	 * stored, using case-sensitive String.compareTo.
	 */
	public static void sortFields(final GraphMetadata metadata) {
		List<FieldMetadata> fields = getFields(metadata);
		Collections.sort(fields, new Comparator<FieldMetadata>(){
			@Override
			public int compare(FieldMetadata source, FieldMetadata target) {
				String sourceFieldLabel = getFieldStringXPath(source);
				String targetFieldLabel = getFieldStringXPath(target);
				return sourceFieldLabel.compareTo(targetFieldLabel);
			}
		});
	}

	/**
	 * Root means only that the "_metadataParentId" property is absent; any stored id, even an
	 * empty one, counts as having a parent.
	 */
	public static boolean isRootNode(GraphMetadata graphMetadata) {
		if (graphMetadata
				.getPropertyValue("_metadataParentId") == null) {
			return true;
		}
		return false;
	}

	/**
	 * Linear scan over all metadata, matching the text of each parent id property against
	 * parentMetadata.getId().
	 */
	public static List<GraphMetadata> getChildren(
			GraphMetadata parentMetadata, Collection<GraphMetadata> allMetadata) {
		String parentId = parentMetadata.getId();
		List<GraphMetadata> children = new ArrayList<GraphMetadata>();
		for (GraphMetadata graphMetadata : allMetadata) {
			Object parentIdProperty = graphMetadata
					.getPropertyValue("_metadataParentId");
			if ((parentIdProperty != null)
					&& (parentId.equals(parentIdProperty.toString()))) {
				children.add(graphMetadata);
			}
		}
		return children;
	}

	/**
	 * Tries the bare prefix, then prefix1, prefix2 and so on until MetadataUtils.nameExists finds
	 * no clash under the root field; with "field" and "field1" taken, the result is "field2".
	 */
	public static String createFieldName(String prefix, GraphMetadata graph) {
		FieldMetadata rootField = getRootField(graph);
		
		String result = prefix;
		int index = 1;
		while (MetadataUtils.nameExists(result, rootField)) {
			result = prefix + index++;
		}

		return result;
	}

	/**
	 * Expects a non-empty field list; an empty one makes get(0) throw IndexOutOfBoundsException.
	 */
	public static FieldMetadata getRootField(GraphMetadata graph) {
		return graph.getFields().get(0);
	}
	
	/**
	 * Replaces slot 0, so the list must already hold an element, then points the new root back at
	 * its metadata.
	 */
	public static void setRootField(GraphMetadata graph, FieldMetadata rootField){
		graph.getFields().set(0, rootField);
		rootField.setParentMetadata(graph);
	}

	/**
	 * Searches only the root field's direct children by exact name and returns the first internal
	 * match.
	 */
	public static FieldMetadata getInternalField(GraphMetadata metadata, String fieldName) {
		FieldMetadata container = getRootField(metadata);
		
		for (FieldMetadata field : container.getChildFields()) {
			if (field.getName().toString().equals(fieldName) && isInternalField(field)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Exact-name match that skips rules; getFieldOrRule drops that filter and getRule keeps only
	 * rules.
	 */
	public static FieldMetadata getField(GraphMetadata metadata, String fieldName) {
		FieldMetadata container = getRootField(metadata);
		
		for (FieldMetadata field : container.getChildFields()) {
			if (field.getName().toString().equals(fieldName) && !isRule(field)) {
				return field;
			}
		}
		return null;
	}
	
	public static FieldMetadata getFieldOrRule(GraphMetadata metadata, String fieldName) {
		FieldMetadata container = getRootField(metadata);
		
		for (FieldMetadata field : container.getChildFields()) {
			if (field.getName().toString().equals(fieldName)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Same as getField but compares names ignoring letter case.
	 */
	public static FieldMetadata searchFieldByNameIgnoreCase(GraphMetadata metadata, String fieldName) {
		FieldMetadata container = getRootField(metadata);
		
		for (FieldMetadata field : container.getChildFields()) {
			if (field.getName().toString().equalsIgnoreCase(fieldName) && !isRule(field)) {
				return field;
			}
		}
		return null;
	}

	/**
	 * Prefers the label and falls back to the name's value when no label is set.
	 */
	public static String getFieldLabel(FieldMetadata field) {
		return field.getLabel() == null ? field.getName().getValue() : field.getLabel().toString();
	}
	
	/**
	 * Returns OBJECT when unset; text that names no constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static DataStructure getDataStructure(GraphMetadata metadata) {
		ExString structureProperty = (ExString) metadata.getPropertyValue("_dataStructure");
		if (structureProperty != null){
			return DataStructure.valueOf(structureProperty.getValue());
		}
		return DataStructure.OBJECT;
	}

	public static void setDataStructure(GraphMetadata metadata, DataStructure dataStructure) {
		metadata.setPropertyValue("_dataStructure", new ExString(dataStructure.name()));
	}

	public static FieldMetadata getRule(GraphMetadata metadata, String fieldName) {
		FieldMetadata container = getRootField(metadata);
		
		for (FieldMetadata field : container.getChildFields()) {
			if (field.getName().toString().equals(fieldName) && isRule(field)) {
				return field;
			}
		}
		return null;
	}
	
	/**
	 * Scans only the root field's direct children, keeping their order.
	 */
	public static List<FieldMetadata> getRules(GraphMetadata metadata) {
		List<FieldMetadata> fields = getFields(metadata);
		List<FieldMetadata> rules = new ArrayList<FieldMetadata>();
		for (FieldMetadata field : fields) {
			if (isRule(field)) {
				rules.add(field);
			}
		}
		return rules;
	}

	public static String getFormat(FieldMetadata field) {
		Object formatProp = field.getPropertyValue("format");
		return formatProp != null ? formatProp.toString() : null;
	}

	/**
	 * A null format stores null rather than an ExString, so getFormat then returns null.
	 */
	public static void setFormat(FieldMetadata field, String format) {
		if (format != null) {
			field.setPropertyValue("format",
					new ExString(format));
		} else {
			field.setPropertyValue("format",
					null);
		}
	}

	/**
	 * Null metadata yields an immutable empty list; otherwise the list from the root field's
	 * getChildFields is returned directly.
	 */
	public static List<FieldMetadata> getFields(GraphMetadata metadata) {
		List<FieldMetadata> emptyList = Collections.emptyList();
		return metadata == null ? emptyList : getRootField(metadata).getChildFields();
	}

	/**
	 * Removes every current child of the root first, then appends the given fields in list order.
	 */
	public static void setFields(GraphMetadata metadata, List<FieldMetadata> fieldsToSet) {
		removeAllFields(metadata);
		addFields(metadata, fieldsToSet);
	}

	public static void addFields(GraphMetadata metadata, List<FieldMetadata> field) {
		for (FieldMetadata fieldMetadata : field) {
			addField(metadata, fieldMetadata);
		}
	}
	
	/**
	 * Copies the fields to an array first so the loop does not iterate the same list that
	 * removeField shrinks, which would throw ConcurrentModificationException.
	 */
	public static void removeAllFields(GraphMetadata metadata){
		List<FieldMetadata> fieldsList = getFields(metadata);
		FieldMetadata[] fields = fieldsList.toArray(new FieldMetadata[fieldsList.size()]);
		for (FieldMetadata fieldMetadata : fields) {
			removeField(metadata, fieldMetadata);
		}
	}

	/**
	 * Sets both back-links to the metadata and the root field, then appends the field at the end.
	 */
	public static void addField(GraphMetadata metadata,  FieldMetadata field) {
		FieldMetadata container = getRootField(metadata);

		field.setParentMetadata(metadata);
		field.setParentField(container);

		container.getChildFields().add(field);
	}

	/**
	 * Internal when "__artificialType" holds any value, or when "__systemManaged" parses as true;
	 * an absent flag becomes the text "null", which parses as false.
	 */
	public static boolean isInternalField(FieldMetadata field) {
		if (field.getPropertyValue("__artificialType") != null ||
				Boolean.parseBoolean(String.valueOf((Object) field.getPropertyValue("__systemManaged")))){
			return true;
		} 
		return false;
	}
	
	public static boolean isRule(FieldMetadata field) {
		// The isInternalField check runs first. A field marked only "__systemManaged" with no
		// "__artificialType" is not treated as a rule.
		if (isInternalField(field) && "XPATH".equals(String.valueOf(field.getPropertyValue("__artificialType"))) ){
			return true;
		} 
		return false;
	}
	
	/**
	 * Matches only an "__artificialType" of "XPATH", with no check on "__systemManaged".
	 */
	public static boolean isXPathBoundField(FieldMetadata field) {
		ExString type = (ExString) field.getPropertyValue("__artificialType");
		if (type != null && "XPATH".equals(type.getValue()) ){
			return true;
		} 
		return false;
	}

	/**
	 * Prefers the last element name of the source path and falls back to the metadata's own name.
	 */
	public static String getMetadataContextName(GraphMetadata graphMetadata) {
		String name =  TreeMetadataUtils.getMetadataXPathName(graphMetadata); 
		return name != null ? name : graphMetadata.getName();
	}

	/**
	 * Removes only from the root field's direct children and reports whether that list changed.
	 */
	public static boolean removeField(GraphMetadata graphMetdata, FieldMetadata field) {
		return getRootField(graphMetdata).getChildFields().remove(field);
	}

	/**
	 * The chain runs from the top root down to this metadata, so its index plus one is the depth:
	 * a root gives 1, its child 2.
	 */
	public static int getLevel(GraphMetadata metadata, IMetadataContainer metadataAccessor) {
		return TreeMetadataUtils.getMetadataChainDownTo(metadata,metadataAccessor).indexOf(metadata)+1;
	}

	/**
	 * Walks parent links upward, inserting each one at the front so the top root ends up first.
	 */
	public static List<GraphMetadata> getMetadataChainDownTo(GraphMetadata metadata, IMetadataContainer metadataAccessor) {
		LinkedList<GraphMetadata> chain = new LinkedList<GraphMetadata>();
		
		GraphMetadata gm = metadata;
		while (gm != null) {
			chain.addFirst(gm);
			gm = TreeMetadataUtils.getParent(gm, metadataAccessor);
		}
		return chain;
	}

	/**
	 * Sorts a copy, leaving the input list unchanged, by ascending depth of each output metadata;
	 * Collections.sort is stable, so equal depths keep their input order. Depth is recomputed on
	 * every comparison.
	 */
	public static List<IMetadataAssociation> sortAssociationsByOutputMetadataLevel(List<IMetadataAssociation> associations, final IMetadataContainer accessor) {
		ArrayList<IMetadataAssociation> result = new ArrayList<IMetadataAssociation>(associations);
		Collections.sort(result, new Comparator<IMetadataAssociation>() {
			
			@Override
			public int compare(IMetadataAssociation o1, IMetadataAssociation o2) {
				Integer level1 = TreeMetadataUtils.getLevel(o1.getOutput(), accessor);
				Integer level2 = TreeMetadataUtils.getLevel(o2.getOutput(), accessor);
				int compareTo = level1.compareTo(level2);
				return compareTo;
			}
		});
		
		return result;
	}

	/**
	 * Same type object, or a type the assignment field accepts, gives ASSIGNABLE. Otherwise adapt
	 * is tried with the script builder for the given ScriptType: a non-null result gives
	 * CONVERTIBLE and null gives INCOMPATIBLE.
	 */
	public static FieldAssignableType isAssignable(FieldMetadata fieldToBeAssign, FieldMetadata assignmentField, ScriptType type) {
		IMetadataType fieldToBeAssignType = MetadataFieldTypeFactory.createMetadataFieldType(fieldToBeAssign);
		IMetadataType assignmentFieldType = MetadataFieldTypeFactory.createMetadataFieldType(assignmentField);
		
		if (fieldToBeAssignType != assignmentFieldType && !isAssignable(fieldToBeAssignType, assignmentFieldType)){
			Object adapt = fieldToBeAssignType.adapt(assignmentFieldType, assignmentField.getName().getValue(), ScriptToolsFactory.getScriptBuilder(type));
			return adapt != null ?  FieldAssignableType.CONVERTIBLE : FieldAssignableType.INCOMPATIBLE; 
		}
		
		return FieldAssignableType.ASSIGNABLE;
	}

	/**
	 * The argument order is reversed: the assignment field's type is asked whether it accepts the
	 * target field's type.
	 */
	static boolean isAssignable(IMetadataType fieldToBeAssign,IMetadataType assignmentFieldType) {
		return assignmentFieldType.isAssignable(fieldToBeAssign);
	}

	public static void setParentId(GraphMetadata metadata, String parentId) {
		metadata.setPropertyValue("_metadataParentId", new ExString(parentId));
	}

	public static void setImplementationClass(FieldMetadata addField,
			String implementationClass) {
		addField.setPropertyValue(IMPLEMENTATION_CLASS, new ExString(implementationClass));
	}

	public static String getImplementationClass(FieldMetadata addField) {
		ExString implementationClassProperty = (ExString) addField.getPropertyValue(IMPLEMENTATION_CLASS);
		if (implementationClassProperty != null) {
			return implementationClassProperty.toString();
		}
		return null;
	}

	/**
	 * Parses the stored text with QName.valueOf, which accepts "{uri}local" or a bare local name.
	 */
	public static QName getSchemaType(ElementBase metadata) {
		Object propertyValue = metadata.getPropertyValue("__schemaType");
		if (propertyValue != null) {
			return QName.valueOf(propertyValue.toString());
		}
		return null;
	}


	/**
	 * qName must be non-null; its "{uri}local" text is what getXSIType reads back with
	 * QName.valueOf.
	 */
	public static void setUseXSIType(GraphMetadata metadata, QName qName) {
		metadata.setPropertyValue("__xsiType", new ExString(qName.toString()));
	}
	
	public static QName getXSIType(GraphMetadata metadata) {
		Object propertyValue = metadata.getPropertyValue("__xsiType");
		if (propertyValue != null) {
			return QName.valueOf(propertyValue.toString());
		}
		return null;
	}

	/**
	 * True only when "__xsiType" is set and its text is non-empty per StringUtils.isEmpty.
	 */
	public static boolean isUseXSIType(GraphMetadata metadata) {
		Object propertyValue = metadata.getPropertyValue("__xsiType");
		if (propertyValue != null) {
			return !StringUtils.isEmpty(propertyValue.toString());
		}
		return false;
	}
	
	/**
	 * For each field, climbs its source path until it equals elementXPath or runs out, so only
	 * fields at or under that element are kept. Fields without a path are skipped, and
	 * elementXPath must be non-null.
	 */
	public static List<FieldMetadata> getFields(GraphMetadata metadata, XPath elementXPath) {
		List<FieldMetadata> result = new ArrayList<FieldMetadata>();
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
		for (FieldMetadata fieldMetadata : fields) {
			XPath xPath = TreeMetadataUtils.getFieldXPath(fieldMetadata);
			while (xPath != null && !elementXPath.equals(xPath)){
				xPath = xPath.getParentPath();
			}
			if (elementXPath.equals(xPath)){
				result.add(fieldMetadata);
			}
		}
		return result;
	}


	/**
	 * A null name leaves any existing value untouched; a non-null one is stored as plain text,
	 * which getSchemaType reads back through toString.
	 */
	public static void setSchemaType(ElementBase field, QName name) {
		if (name!=null) {
			field.setPropertyValue("__schemaType", name.toString());
		}
	}

	public static void setFilteredMetadata(GraphMetadata rootMetadata, boolean filteredMetadata) {
		rootMetadata.setPropertyValue(FILTERED_METADATA_PROPERTY, new ExString(String.valueOf(filteredMetadata)));
	}

	/**
	 * Null metadata or an unset property gives false; otherwise the stored text is parsed with
	 * Boolean.parseBoolean.
	 */
	public static boolean isFilteredMetadata(GraphMetadata rootMetadata){
		if(rootMetadata != null && rootMetadata.isPropertySet(FILTERED_METADATA_PROPERTY)){
			return Boolean.parseBoolean(rootMetadata.getPropertyValue(FILTERED_METADATA_PROPERTY).toString());
		}
		return false;
	}
	
}
