// Stand-in for com.tordarel.gui.model.DBConnection (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class DBConnection extends com.tordarel.gui.model.Connection {
  public DBConnection() { }
  public DBConnection(java.lang.Object p0, java.lang.Object p1, java.lang.Object p2) { }
  public static java.lang.String NAME_PROPERTY;
  public com.tordarel.gui.model.DBConnection.EngineConnection getEngineConnection() { return null; }
  public java.lang.Object setEncryptPassword(java.lang.Object p0) { return null; }
  public java.lang.Object setPropertiesFromProperties(java.lang.Object p0) { return null; }
  public static class EngineConnection {
    public org.aldetec.metadata.DataRecordMetadata createMetadata(java.util.Properties parameters) throws java.sql.SQLException { return null; }
  }
}
