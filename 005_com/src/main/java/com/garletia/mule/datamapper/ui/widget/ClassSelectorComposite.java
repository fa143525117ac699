// generated-own
package com.garletia.mule.datamapper.ui.widget;

public class ClassSelectorComposite {
  public java.lang.String getSelectedClassName() { return null; }
  public java.lang.Object setSelectedClassName(java.lang.Object p0) { return null; }
}
