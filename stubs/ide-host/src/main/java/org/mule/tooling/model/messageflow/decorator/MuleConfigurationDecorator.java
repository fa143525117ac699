// Stand-in for org.mule.tooling.model.messageflow.decorator.MuleConfigurationDecorator (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.model.messageflow.decorator;

public class MuleConfigurationDecorator {
  public MuleConfigurationDecorator() { }
  public MuleConfigurationDecorator(org.mule.tooling.model.messageflow.MuleConfiguration p0) { }
}
