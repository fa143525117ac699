// Stand-in for com.tordarel.gui.model.ElementBase (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ElementBase {
  private final java.util.Map<java.lang.Object, java.lang.Object> properties = new java.util.LinkedHashMap<>();
  public java.util.Set<java.lang.Object> getPropertyIds() { return properties.keySet(); }
  public java.lang.Object getPropertyValue(java.lang.Object id) { return properties.get(id); }
  public boolean isPropertySet(java.lang.Object id) { return properties.containsKey(id); }
  public void setPropertyToDefault(java.lang.Object id) { properties.remove(id); }
  public void setPropertyValue(java.lang.Object id, java.lang.Object value) { if (value == null) { properties.remove(id); } else { properties.put(id, value); } }
}
