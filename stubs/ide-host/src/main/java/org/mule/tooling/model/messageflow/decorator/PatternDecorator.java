// Stand-in for org.mule.tooling.model.messageflow.decorator.PatternDecorator (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.decorator;

public class PatternDecorator {
  public java.lang.Object getEntity() { return null; }
}
