// generated-own
package com.garletia.mule.datamapper.ui.wizard;

public class BeanParser {
  public static com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject addReferencedTypes(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0, java.lang.ClassLoader p1, com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy p2) { return null; }
}
