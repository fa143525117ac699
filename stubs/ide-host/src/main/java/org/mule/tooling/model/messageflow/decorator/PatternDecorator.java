// Stand-in for org.mule.tooling.model.messageflow.decorator.PatternDecorator (the IDE that hosts the data-mapping
// editor): the editing view of a flow node.
package org.mule.tooling.model.messageflow.decorator;

public class PatternDecorator {
  private final Object entity;
  public PatternDecorator(Object entity) { this.entity = entity; }
  public java.lang.Object getEntity() { return entity; }
}
