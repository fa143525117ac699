// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.generator.BeanParser (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.generator;

public class BeanParser {
  public static com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject addReferencedTypes(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0, java.lang.ClassLoader p1, com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy p2) { return null; }
}
