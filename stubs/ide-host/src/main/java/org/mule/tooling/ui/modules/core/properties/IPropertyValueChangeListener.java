// Stand-in for org.mule.tooling.ui.modules.core.properties.IPropertyValueChangeListener (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.ui.modules.core.properties;

public interface IPropertyValueChangeListener {
}
