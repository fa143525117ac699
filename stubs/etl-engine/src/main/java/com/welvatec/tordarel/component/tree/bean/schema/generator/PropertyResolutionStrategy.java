// Stand-in for com.welvatec.tordarel.component.tree.bean.schema.generator.PropertyResolutionStrategy (the ETL engine and its designer GUI): called members only.
package com.welvatec.tordarel.component.tree.bean.schema.generator;

public enum PropertyResolutionStrategy {
  GETTERS, SETTERS;
}
