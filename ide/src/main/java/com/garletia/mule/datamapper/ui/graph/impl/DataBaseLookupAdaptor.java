/*
 * Exposes a database lookup table through the lookup interfaces, keeping its name, SQL query and
 * connection id as properties of the wrapped lookup table. The metadata passed in is held
 * separately and returned as is. Equality and hashing look only at the wrapped table, so two
 * adaptors over the same table are equal whatever metadata they carry.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.LookupType;

import java.util.ArrayList;
import java.util.List;

import org.aldetec.util.string.StringUtils;

public class DataBaseLookupAdaptor implements IDataBaseLookupTable, ILookupTableAdaptor {
	private LookupTable lookupTable;
	public static String SQL_QUERY_PROPERTY = "sqlQuery";
	public static String DB_CONNECTION_PROPERTY = "dbConnection";
	private final GraphMetadata metadata;

	public DataBaseLookupAdaptor(LookupTable lookupTable, GraphMetadata metadata) {
		this.lookupTable = lookupTable;
		this.metadata = metadata;
	}

	@Override
	public LookupType getType() {
		return LookupType.DataBase;
	}

	@Override
	public void setName(String name) {
		lookupTable.setPropertyValue(AbstractLookupTable.NAME_PROPERTY, new ExString(name));
	}

	@Override
	public String getName() {
		return lookupTable.getPropertyValue(AbstractLookupTable.NAME_PROPERTY).toString();
	}

	@Override
	public String getId() {
		return lookupTable.getId();
	}

	@Override
	public String getSqlQuery() {
		return lookupTable.getPropertyValue(SQL_QUERY_PROPERTY).toString();
	}

	@Override
	public void setSqlQuery(String sqlQuery) {
		lookupTable.setPropertyValue(SQL_QUERY_PROPERTY, new ExString(sqlQuery));
	}

	@Override
	public String getDataSourceName() {
		// Uses the label or name of the wrapped table's own metadata, not the metadata held by
		// this adaptor.
		return lookupTable.getMetadata().getLabelOrName();
	}

	@Override
	public Connection getConnection() {
		return lookupTable.getConnection();
	}

	@Override
	public LookupTable getLookupTable() {
		return lookupTable;
	}

	@Override
	public GraphMetadata getMetadata() {
		return metadata;
	}

	@Override
	public void setConnection(Connection connection) {
		// Only the connection's id is stored; the connection object itself is not kept.
		getLookupTable().setPropertyValue(DB_CONNECTION_PROPERTY, new ExString(connection.getId()));
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Consistent with equals, which also compares only the wrapped table.
		result = prime * result + ((lookupTable == null) ? 0 : lookupTable.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof DataBaseLookupAdaptor))
			return false;
		DataBaseLookupAdaptor other = (DataBaseLookupAdaptor) obj;
		if (lookupTable == null) {
			if (other.lookupTable != null)
				return false;
		} else if (!lookupTable.equals(other.lookupTable))
			return false;
		return true;
	}

	@Override
	public List<String> getKeysIds() {
		// Example: "SELECT v FROM t WHERE a = ? AND b = ?" has two placeholders and yields "arg_1"
		// and "arg_2"; a query without any yields an empty list.
		String sqlQuery = getSqlQuery();
		// one key argument per '?' placeholder in the query
		int count = StringUtils.count(sqlQuery, '?');
		List<String> arguments = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			arguments.add("arg_" + (i + 1));
		}
		return arguments;
	}
}
