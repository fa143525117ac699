/*
 * Creates new lookup tables inside the ETLGraph held by the factory and wraps each one in the
 * adaptor class for its LookupType. Each create method takes a unique id derived from the given
 * name from the graph and creates the table with an engine type property. It then writes the
 * display name, the metadata id, the lookup type and any kind-specific properties before returning
 * the adaptor. Key fields are written as their names joined by LookupTableAdaptor.KEY_SEPARATOR,
 * the format LookupTableAdaptor reads back. buildAdaptor wraps an existing table without changing
 * it.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FlatfileLookupTable;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.SimpleLookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupTableFactory;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.LookupType;

import java.util.List;
import java.util.Properties;

public class LookupTableFactoryImpl implements ILookupTableFactory {
	
	/**
	 * Graph that every create method adds its table to; changing it through the setter affects
	 * only later calls.
	 */
	private ETLGraph relatedCloverGraph;

	public LookupTableFactoryImpl(ETLGraph relatedCloverGraph) {
		this.relatedCloverGraph = relatedCloverGraph;
	}

	/**
	 * Returns null for a null type or any type not listed. DataBaseLookupAdaptor takes its
	 * arguments in the opposite order to the other adaptors.
	 */
	ILookupTable buildAdaptor(LookupType type, GraphMetadata emptyMetadata, LookupTable lookupTable) {
		if(type == LookupType.UserDefined){
			return new UserDefinedLookupTableAdaptor(emptyMetadata, lookupTable);
		}
		else if (type == LookupType.CSV) {
			return new CSVLookupTableAdaptor(emptyMetadata, lookupTable);
		}
		else if (type == LookupType.DataBase) {
			return new DataBaseLookupAdaptor(lookupTable, emptyMetadata);
		}
		else if (type == LookupType.FlowRef) {
			return new FlowRefLookupTableAdaptor(emptyMetadata, lookupTable);
		}
		return null;
	}

	public IUserDefinedLookupTable createUsedDefinedLookup(String name, List<ILookupField> keys, GraphMetadata emptyMetadata) {
		Properties lookupTableData = new Properties();
		lookupTableData.put(AbstractLookupTable.TYPE_PROPERTY, "simpleLookup");
		// getUniqueId derives the id from the name, so two tables may share a display name while
		// keeping distinct ids.
		LookupTable lookupTable = getRelatedCloverGraph().createLookupTable(getRelatedCloverGraph().getUniqueId(name), lookupTableData, false);
		lookupTable.setPropertyValue(LookupTableAdaptor.LOOKUP_TYPE, new ExString(LookupType.UserDefined.name()));
		lookupTable.setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
		// Links the table to the metadata by id; the same metadata object is handed to the
		// adaptor.
		lookupTable.setPropertyValue(SimpleLookupTable.METADATA_PROPERTY, new ExString(emptyMetadata.getId()));
		// Keys named "id" and "code" produce "id;code"; an empty key list stores an empty string.
		String keysString = "";
		for (ILookupField key : keys) {
			if(keysString.isEmpty()){
				keysString = key.getName().toString();
			}
			else{
				keysString = keysString + LookupTableAdaptor.KEY_SEPARATOR + key.getName().toString();
			}
		}
		lookupTable.setPropertyValue(SimpleLookupTable.KEY_PROPERTY, new ExString(keysString));
		return new UserDefinedLookupTableAdaptor(emptyMetadata, lookupTable);
	}

	public ICSVLookupTable createCSVLookup(String name, List<ILookupField> keys, GraphMetadata emptyMetadata, String filePath) {
		Properties lookupTableData = new Properties();
		lookupTableData.put(AbstractLookupTable.TYPE_PROPERTY, "simpleLookup");
		// The CSV table is created with the same engine type as a user-defined one; the
		// LOOKUP_TYPE property is what tells them apart.
		LookupTable lookupTable = getRelatedCloverGraph().createLookupTable(getRelatedCloverGraph().getUniqueId(name), lookupTableData, false);
		lookupTable.setPropertyValue(LookupTableAdaptor.LOOKUP_TYPE, new ExString(LookupType.CSV.name()));
		lookupTable.setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
		lookupTable.setPropertyValue(AbstractLookupTable.METADATA_PROPERTY, new ExString(emptyMetadata.getId()));
		String keysString = "";
		for (ILookupField key : keys) {
			if(keysString.isEmpty()){
				keysString = key.getName();
			}
			else{
				keysString = keysString + LookupTableAdaptor.KEY_SEPARATOR + key.getName();
			}
		}
		lookupTable.setPropertyValue(SimpleLookupTable.KEY_PROPERTY, new ExString(keysString));
		// The file path is stored as given, with no check that it exists.
		lookupTable.setPropertyValue(FlatfileLookupTable.FILE_URL_PROPERTY, new ExString(filePath));
		return new CSVLookupTableAdaptor(emptyMetadata, lookupTable);
	}

	/**
	 * A database lookup has no key property. It carries the connection id and the SQL query
	 * instead, and the connection must be non-null for its id to be read.
	 */
	public IDataBaseLookupTable createDBLookup(String name, GraphMetadata graphMetadata, Connection connection, String sqlQuery) {
		Properties lookupTableData = new Properties();
		lookupTableData.put(AbstractLookupTable.TYPE_PROPERTY, "dbLookup");
		LookupTable createLookupTable = getRelatedCloverGraph().createLookupTable(getRelatedCloverGraph().getUniqueId(name), lookupTableData, false);
		createLookupTable.setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
		createLookupTable.setPropertyValue(AbstractLookupTable.METADATA_PROPERTY, new ExString(graphMetadata.getId()));
		createLookupTable.setPropertyValue(DataBaseLookupAdaptor.DB_CONNECTION_PROPERTY, new ExString(connection.getId()));
		createLookupTable.setPropertyValue(DataBaseLookupAdaptor.SQL_QUERY_PROPERTY, new ExString(sqlQuery));
		// The lookup type is written after the other properties; until then getType on an adaptor
		// for this table would fail.
		createLookupTable.setPropertyValue(LookupTableAdaptor.LOOKUP_TYPE, new ExString(LookupType.DataBase.name()));
		return new DataBaseLookupAdaptor(createLookupTable, graphMetadata);
	}

	public void setRelatedCloverGraph(ETLGraph relatedCloverGraph) {
		this.relatedCloverGraph = relatedCloverGraph;
	}

	public ETLGraph getRelatedCloverGraph() {
		return relatedCloverGraph;
	}

	/**
	 * Built like the user-defined lookup, but with its own engine type and the FlowRef lookup
	 * type.
	 */
	public IFlowRefLookupTable createFlowRefLookup(String name, List<ILookupField> keys, GraphMetadata metadata) {
		Properties lookupTableData = new Properties();
		lookupTableData.put(AbstractLookupTable.TYPE_PROPERTY, "muleFlowLookup");
		LookupTable lookupTable = getRelatedCloverGraph().createLookupTable(getRelatedCloverGraph().getUniqueId(name), lookupTableData, false);
		lookupTable.setPropertyValue(LookupTableAdaptor.LOOKUP_TYPE, new ExString(LookupType.FlowRef.name()));
		lookupTable.setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
		lookupTable.setPropertyValue(SimpleLookupTable.METADATA_PROPERTY, new ExString(metadata.getId()));
		String keysString = "";
		for (ILookupField key : keys) {
			if(keysString.isEmpty()){
				keysString = key.getName().toString();
			}
			else{
				keysString = keysString + LookupTableAdaptor.KEY_SEPARATOR + key.getName().toString();
			}
		}
		lookupTable.setPropertyValue(SimpleLookupTable.KEY_PROPERTY, new ExString(keysString));
		return new FlowRefLookupTableAdaptor(metadata, lookupTable);
	}
}
