package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.mule.common.metadata.DefinedMapMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.ParameterizedMapMetaDataModel;
import org.mule.common.metadata.datatype.DataType;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.tordarel.gui.model.GraphMetadata;

/**
 * Turns a DataSense metadata model into the mapper's record metadata: a structure becomes a
 * record of its simple fields, a list of structures a list record, nested structures records
 * under their parent, down to the preferred level of recursion.
 */
public class MetadataModelToGraphMetadataAdapter {

	private final ITreeMetadataFactory metadataFactory;
	private final DataMapperPreferences preferences;

	public MetadataModelToGraphMetadataAdapter(ITreeMetadataFactory metadataFactory, DataMapperPreferences preferences) {
		this.metadataFactory = metadataFactory;
		this.preferences = preferences;
	}

	public List<GraphMetadata> adapt(MetaDataModel model) {
		// Without a given name, a list model's root is called "list" and any other model's root is
		// called "object".
		return adapt(model, new QName(model instanceof ListMetaDataModel ? "list" : "object"));
	}

	public List<GraphMetadata> adapt(MetaDataModel model, QName rootName) {
		List<GraphMetadata> result = new ArrayList<GraphMetadata>();
		// Starts at level 0; each structure's fields are processed one level deeper.
		process(model, rootName, null, null, result, 0);
		return result;
	}

	protected void process(MetaDataModel model, QName name, GraphMetadata parent, XPath parentXPath,
			List<GraphMetadata> result, int level) {
		if (model instanceof ListMetaDataModel) {
			MetaDataModel element = ((ListMetaDataModel) model).getElementModel();
			if (isStructure(element)) {
				GraphMetadata list = metadataFactory.createListMetadata(parent, parentXPath, name);
				result.add(list);
				// A list of structures always gets its own record, and its fields take the list's
				// XPath as their base.
				addFields(element, list, new XPath(parentXPath, name, null), result, level + 1);
			} else if (parent == null) {
				// A top-level list of simple values is wrapped in a record that holds one list
				// field named "list".
				GraphMetadata simple = metadataFactory.createSimpleMetadata(null, null, name);
				result.add(simple);
				metadataFactory.addField(simple, new XPath(name, null), new QName("list"), new ListMetadataType(getType(element)));
			} else {
				metadataFactory.addField(parent, parentXPath, name, new ListMetadataType(getType(element)));
			}
		} else if (isStructure(model)) {
			if (parent == null) {
				GraphMetadata record = metadataFactory.createSimpleMetadata(null, null, name);
				result.add(record);
				addFields(model, record, new XPath(name, null), result, level + 1);
			} else {
				// A nested single structure gets no record of its own: its fields go into the
				// parent, under a longer XPath.
				addFields(model, parent, new XPath(parentXPath, name, null), result, level + 1);
			}
		} else if (parent != null) {
			metadataFactory.addField(parent, parentXPath, name, getType(model));
		} else {
			GraphMetadata simple = metadataFactory.createSimpleMetadata(null, null, name);
			result.add(simple);
			// A top-level simple value is wrapped in a record with one field named "value".
			metadataFactory.addField(simple, new XPath(name, null), new QName("value"), getType(model));
		}
	}

	protected void addFields(MetaDataModel structure, GraphMetadata record, XPath xpath, List<GraphMetadata> result, int level) {
		// Example: with a maximum of 2, fields at level 3 are dropped. A list record created at
		// that depth still exists, but it is empty.
		if (level > preferences.getMaxLevelOfRecursion()) {
			return;
		}
		if (structure instanceof DefinedMapMetaDataModel) {
			DefinedMapMetaDataModel map = (DefinedMapMetaDataModel) structure;
			for (String key : map.getKeys()) {
				process(map.getValueMetaDataModel(key), new QName(QNameUtils.escapeName(key)), record, xpath, result, level);
			}
		} else if (structure instanceof ParameterizedMapMetaDataModel) {
			// A parameterized map has no fixed keys, so it adds a single child named "value" for
			// its value model.
			process(((ParameterizedMapMetaDataModel) structure).getValueMetaDataModel(), new QName("value"), record, xpath, result, level);
		}
	}

	private static boolean isStructure(MetaDataModel model) {
		return model instanceof DefinedMapMetaDataModel || model instanceof ParameterizedMapMetaDataModel;
	}

	/**
	 * The field type for a simple model; String for types the mapper has no own type for.
	 */
	protected IMetadataType getType(MetaDataModel model) {
		// A null model, or one with no data type, also becomes String.
		DataType type = model == null ? null : model.getDataType();
		if (type == null) {
			return SimpleMetadataFieldType.String;
		}
		switch (type) {
		case BOOLEAN:
			return SimpleMetadataFieldType.Boolean;
		case NUMBER:
		case DOUBLE:
		case FLOAT:
			return SimpleMetadataFieldType.Number;
		case INTEGER:
		case SHORT:
			return SimpleMetadataFieldType.Integer;
		case LONG:
			return SimpleMetadataFieldType.Long;
		case DECIMAL:
			return SimpleMetadataFieldType.Decimal;
		case BYTE:
			return SimpleMetadataFieldType.Byte;
		case DATE:
			return SimpleMetadataFieldType.Date;
		case DATE_TIME:
			return SimpleMetadataFieldType.Calendar;
		default:
			return SimpleMetadataFieldType.String;
		}
	}
}
