// Stand-in for org.aldetec.metadata.DataRecordMetadata (the ETL engine and its designer GUI): called members only.
package org.aldetec.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataRecordMetadata {
  public static java.lang.String DELIMITED_RECORD = "delimited";
  private String name;
  private final List<DataFieldMetadata> fields = new ArrayList<>();
  public DataRecordMetadata() { }
  public DataRecordMetadata(java.lang.String name, java.lang.String recordType) { this.name = name; }
  public String getName() { return name; }
  public java.lang.Object addField(org.aldetec.metadata.DataFieldMetadata field) { fields.add(field); return null; }
  public int getNumFields() { return fields.size(); }
  public DataFieldMetadata getField(int index) { return fields.get(index); }
  public String[] getFieldNamesArray() {
    String[] names = new String[fields.size()];
    for (int i = 0; i < names.length; i++) names[i] = fields.get(i).getName();
    return names;
  }
  public java.util.Map<java.lang.String, java.lang.Integer> getFieldNamesMap() {
    Map<String, Integer> names = new LinkedHashMap<>();
    for (int i = 0; i < fields.size(); i++) names.put(fields.get(i).getName(), i);
    return names;
  }
}
