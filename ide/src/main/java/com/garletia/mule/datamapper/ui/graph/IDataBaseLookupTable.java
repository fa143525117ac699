/*
 * A lookup table filled by an SQL query over a connection, with its data source named separately.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.Connection;

public interface IDataBaseLookupTable extends ILookupTable{
	
	String getSqlQuery();
	
	void setSqlQuery(String sqlQuery);
	
	String getDataSourceName();
	
	Connection getConnection();
	
	void setConnection(Connection connection);

}
