// generated-own
package com.garletia.mule.datamapper.ui.preview.bean;

public class JavaBeanNamedObject {
  public JavaBeanNamedObject() { }
  public JavaBeanNamedObject(java.lang.String p0, java.lang.Object p1) { }
}
