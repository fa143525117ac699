// Stand-in for org.mule.tooling.ui.modules.core.properties.IMessageFlowNodePropertyManager (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.properties;

public interface IMessageFlowNodePropertyManager {
}
