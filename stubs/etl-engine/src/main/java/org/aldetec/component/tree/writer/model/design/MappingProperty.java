// Stand-in for org.aldetec.component.tree.writer.model.design.MappingProperty (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class MappingProperty {
  public static java.lang.String DATA_TYPE;
  public static java.lang.String INPUT_PORT;
  public static java.lang.String KEY;
  public static java.lang.String NAME;
  public static java.lang.String PARENT_KEY;
  public static java.lang.String VALUE;
  public static java.lang.String WRITE_NULL_ELEMENT;
}
