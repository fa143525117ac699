// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider: called members only.
package org.mule.runtime.dsl.api.component;

import java.util.List;
public interface ComponentBuildingDefinitionProvider {
  void init();
  List<ComponentBuildingDefinition> getComponentBuildingDefinitions();
}
