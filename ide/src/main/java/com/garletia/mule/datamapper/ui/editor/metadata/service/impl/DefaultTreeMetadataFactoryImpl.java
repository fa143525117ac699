/*
 * Builds GraphMetadata nodes for tree-shaped sources and adds named, typed fields to them. Each
 * new node gets a data structure kind, an XPath and a normalized name. It also gets a
 * system-managed __id field, plus a __parent_id field when it has a parent. Each field gets a name
 * unique within its node, a __sourcePath built from the parent XPath, and an __index from a
 * counter shared by the whole factory. Uniqueness is checked against the declaredFields cache,
 * which is keyed by node id.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.aldetec.metadata.DataFieldType;
import org.aldetec.util.string.StringUtils;

public class DefaultTreeMetadataFactoryImpl implements ITreeMetadataFactory {

	private IMetadataFactory metadataFactory;
	/**
	 * Next value written to __index, and only declareField advances it: with a starting value of
	 * 0, the first declared field is numbered 0.
	 */
	private int metadataCounter;
	/**
	 * Per node id, a map from field name to field; getFields builds it lazily and declareField
	 * extends it.
	 */
	private Map<String, Map<String, FieldMetadata>> declaredFields;

	public DefaultTreeMetadataFactoryImpl(IMetadataFactory metadataFactory) {
		this(metadataFactory, 0);
	}
	
	/**
	 * The starting counter lets numbering continue from a value the caller chooses.
	 */
	public DefaultTreeMetadataFactoryImpl(IMetadataFactory metadataFactory, int metadataCounter) {
		this.metadataFactory = metadataFactory;
		this.metadataCounter = metadataCounter;
		this.declaredFields = new HashMap<String, Map<String, FieldMetadata>>();
	}

	/**
	 * The three create methods differ only in the DataStructure they set. Each builds the XPath
	 * from the parent path, the QName and its prefix, and each takes the name from the unescaped,
	 * normalized local part.
	 */
	@Override
	public GraphMetadata createListMetadata(GraphMetadata parent, XPath parentXPath, QName name) {
		GraphMetadata newMetadata = createEmptyMetadata(parent);
		TreeMetadataUtils.setDataStructure(newMetadata, DataStructure.SINGLE_DIMENSIONAL_COLLECTION);
		TreeMetadataUtils.setMetadataXPath(newMetadata, new XPath(parentXPath, name, name.getPrefix()));
		newMetadata.setName(StringUtils.normalizeName(QNameUtils.unEscapeName(name.getLocalPart())));
		return newMetadata;
	}
	
	@Override
	public GraphMetadata createMultiListMetadata(GraphMetadata parent, XPath parentXPath, QName name) {
		GraphMetadata newMetadata = createEmptyMetadata(parent);
		TreeMetadataUtils.setDataStructure(newMetadata, DataStructure.MULTI_DIMENSIONAL_COLLECTION);
		TreeMetadataUtils.setMetadataXPath(newMetadata, new XPath(parentXPath, name, name.getPrefix()));
		newMetadata.setName(StringUtils.normalizeName(QNameUtils.unEscapeName(name.getLocalPart())));
		return newMetadata;
	}

	@Override
	public GraphMetadata createSimpleMetadata(GraphMetadata parent, XPath parentXPath, QName name) {
		GraphMetadata newMetadata = createEmptyMetadata(parent);
		TreeMetadataUtils.setDataStructure(newMetadata, DataStructure.OBJECT);
		TreeMetadataUtils.setMetadataXPath(newMetadata, new XPath(parentXPath, name, name.getPrefix()));
		newMetadata.setName(StringUtils.normalizeName(QNameUtils.unEscapeName(name.getLocalPart())));
		return newMetadata;
	}

	/**
	 * Uses the local part as label. Unlike the six-argument form, it attaches the field to the
	 * node before declaring it, and its XPath gets no attribute flag.
	 */
	@Override
	public FieldMetadata addField(GraphMetadata metadata, XPath parent, QName name, IMetadataType type) {
		FieldMetadata fieldMetadata = createField(metadata, name, name.getLocalPart(), type);
		fieldMetadata.setPropertyValue("__sourcePath", new ExString(new XPath(parent, name, name.getPrefix()).toString()));
		TreeMetadataUtils.addField(metadata, fieldMetadata);
		declareField(metadata, fieldMetadata);
		return fieldMetadata;
	}

	/**
	 * Stamps the current counter as __index, advances the counter by one, and records the field
	 * under its name so later names avoid it.
	 */
	protected void declareField(GraphMetadata metadata, FieldMetadata fieldMetadata) {
		fieldMetadata.setPropertyValue("__index", new ExString(String.valueOf(metadataCounter)));
		metadataCounter++;
		getFields(metadata).put(fieldMetadata.getName().getValue(), fieldMetadata);
	}

	/**
	 * The label keeps the raw text, while the name is normalized and suffixed if needed to be
	 * unique in the node; the IMetadataType then sets the field's type.
	 */
	private FieldMetadata createField(GraphMetadata metadata, QName name, String label, IMetadataType type) {
		FieldMetadata fieldMetadata = new FieldMetadata(null, null);
		String normalizedName = StringUtils.normalizeName(label);
		String uniqueName = getUniqueFieldName(metadata, normalizedName);
		fieldMetadata.setName(new ExString(uniqueName));
		fieldMetadata.setLabel(new ExString(label));
		type.setTypeToField(fieldMetadata);
		return fieldMetadata;
	}

	/**
	 * Tries the name as given, then appends _1, _2 and so on until a name is free: with name and
	 * name_1 taken, it checks both and returns name_2.
	 */
	private String getUniqueFieldName(GraphMetadata metadata, String normalizeName) {
		Map<String, FieldMetadata> fieldMap = getFields(metadata);
		String name = normalizeName;
		int i = 1;
		while (fieldMap.containsKey(name)) {
			name = normalizeName + "_" + i;
			i++;
		}
		return name;
	}

	/**
	 * On the first call for a node id, seeds the cache with the node's current fields keyed by
	 * name; later calls return that same map, which declareField keeps up to date.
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

	@Override
	public GraphMetadata createEmptyMetadata(GraphMetadata parent) {
		// The node takes the counter's current value as __index without advancing it, so the next
		// declared field shares that number.
		GraphMetadata metadata = metadataFactory.createEmptyMetadata();
		metadata.setPropertyValue("__index", new ExString(String.valueOf(metadataCounter)));

		FieldMetadata toplevelRecord = TreeMetadataUtils.getRootField(metadata);

		// With a parent, __parent_id is added to the root record before __id, so it comes first
		// among the root's children.
		if (parent != null) {
			FieldMetadata parentId = new FieldMetadata(metadata, toplevelRecord);
			parentId.setName(new ExString("__parent_id"));
			parentId.setType(new ExString(DataFieldType.STRING.getName()));
			parentId.setPropertyValue("__artificialType", new ExString("_parent_id"));
			parentId.setPropertyValue("__systemManaged", new ExString(Boolean.TRUE.toString()));
			toplevelRecord.getChildFields().add(parentId);
			// The node properties _parent_id and _id hold the names of these system-managed
			// fields, and _metadataParentId below links the node to its parent by id.
			metadata.setPropertyValue("_parent_id", parentId.getName());
		}
		
		FieldMetadata id = new FieldMetadata(metadata, toplevelRecord);
		id.setName(new ExString("__id"));
		id.setType(new ExString(DataFieldType.STRING.getName()));
		id.setPropertyValue("__artificialType", new ExString("_id"));
		id.setPropertyValue("__systemManaged", new ExString(Boolean.TRUE.toString()));
		toplevelRecord.getChildFields().add(id);
		metadata.setPropertyValue("_id", id.getName());

		if (parent != null) {
			metadata.setPropertyValue("_metadataParentId", new ExString(parent.getId()));
		}

		return metadata;
	}

	@Override
	public FieldMetadata addField(GraphMetadata metadata, XPath parent, QName name, IMetadataType type, boolean attribute) {
		return addField(metadata, parent, name, name.getLocalPart(), type, attribute);
	}

	/**
	 * Declares the field before attaching it, and passes the attribute flag to the XPath used as
	 * __sourcePath.
	 */
	@Override
	public FieldMetadata addField(GraphMetadata metadata, XPath parent, QName name, String label, IMetadataType type, boolean attribute) {
		FieldMetadata fieldMetadata = createField(metadata, name, label, type);
		fieldMetadata.setPropertyValue("__sourcePath", new ExString(new XPath(parent, name, name.getPrefix(), attribute).toString()));
		declareField(metadata, fieldMetadata);
		TreeMetadataUtils.addField(metadata, fieldMetadata);
		return fieldMetadata;
	}

	@Override
	public FieldMetadata addField(GraphMetadata metadata, XPath parent, QName name, String label, IMetadataType type) {
		return addField(metadata, parent, name, label, type, false);
	}

}
