// Stand-in for the host's APIkit org.mule.module.apikit.AbstractConfiguration: an APIkit configuration of an
// application: its flows per "method:uriTemplate", the RAML actions it resolves and the updater of its RAML.
package org.mule.module.apikit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.module.apikit.injector.RamlUpdater;
import org.mule.raml.interfaces.model.IAction;

public abstract class AbstractConfiguration {
    /** The APIkit configurations registered in the application. */
    public static Collection<AbstractConfiguration> getAllConfigurations(MuleContext context) {
        return new ArrayList<>(context.getRegistry().lookupObjects(AbstractConfiguration.class));
    }

    public abstract Map<String, FlowResolver> getRestFlowMap();
    public abstract Map<String, Flow> getRawRestFlowMap();
    public abstract IAction getEventAction(MuleEvent event);
    public abstract boolean isParserV2();
    public abstract RamlUpdater getRamlUpdater();
    public abstract Set<String> getFlowActionRefs(Flow flow);
}
