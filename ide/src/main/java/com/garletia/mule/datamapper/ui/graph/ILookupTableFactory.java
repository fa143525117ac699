/*
 * Creates four kinds of lookup table: user defined, flow reference, CSV file and database. Each
 * kind is returned as its own interface type.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

public interface ILookupTableFactory {

  public IUserDefinedLookupTable createUsedDefinedLookup(String useTable, List<ILookupField> asList, GraphMetadata metadata);

  public IFlowRefLookupTable createFlowRefLookup(String flowRef, List<ILookupField> asList, GraphMetadata metadata);

  public ICSVLookupTable createCSVLookup(String name, List<ILookupField> asList, GraphMetadata metadata, String filePath);

  /**
   * Unlike the other three methods, this one takes no list of ILookupField; it takes a Connection
   * and a table name instead.
   */
  public IDataBaseLookupTable createDBLookup(String container, GraphMetadata keepRecord, Connection connection, String tableName);

}
