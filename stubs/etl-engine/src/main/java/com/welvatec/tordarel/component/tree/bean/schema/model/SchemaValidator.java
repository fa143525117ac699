// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.model.SchemaValidator (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.model;

public class SchemaValidator {
  public boolean containsErrors() { return false; }
  public java.lang.String getError(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { return null; }
  public java.util.Map<com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject, java.lang.String> getErrors() { return null; }
  public java.util.List<org.aldetec.ctl.ErrorMessage> validate(com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p0) { return null; }
}
