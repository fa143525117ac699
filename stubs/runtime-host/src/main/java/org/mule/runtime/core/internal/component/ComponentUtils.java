// Stand-in for the runtime host's ComponentUtils.
package org.mule.runtime.core.internal.component;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.core.api.construct.FlowConstruct;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;
public class ComponentUtils {
  /** The flow that holds the component, found by the root container of its location. */
  public static FlowConstruct getFromAnnotatedObjectOrFail(ConfigurationComponentLocator locator, Component component) {
    return (FlowConstruct) locator.find(component.getRootContainerLocation())
        .filter(c -> c instanceof FlowConstruct)
        .orElseThrow(() -> new MuleRuntimeException(createStaticMessage("Couldn't find FlowConstruct with global name "
            + component.getRootContainerLocation())));
  }
}
