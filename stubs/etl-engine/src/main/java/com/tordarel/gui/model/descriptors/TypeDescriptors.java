// Stand-in for com.tordarel.gui.model.descriptors.TypeDescriptors (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.descriptors;

public class TypeDescriptors {
  public static java.lang.String KEY_TYPE;
  public static java.lang.String STRING_TYPE;
}
