/*
 * Selects flows and matches events by an API name and version, using the auto-discovery metadata
 * objects in the Mule registry, each cast to its source form to read the flow it is tied to.
 * matches and getFlows filter that metadata on the configured name and version, while
 * getActiveIdentifier reports whichever API owns the event's flow. The existingResourceCriteria
 * flag, pushed in by a parent composite before it asks for flows, widens getFlows to the API's
 * APIkit resource flows so an intersection with a Resource criterion can find common flows.
 */
package com.garletia.module.policies.pointcut;

import com.garletia.module.autodiscovery.AutoDiscoveryMetadata;
import com.garletia.module.autodiscovery.AutoDiscoverySourceMetadata;
import com.garletia.module.autodiscovery.utils.MessageSourceUtils;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.apikit.FlowResolver;

public class APIPlatformCriteria implements Criteria, ResourceCriteriaAware
{

    private static final Logger LOGGER = Logger.getLogger(APIPlatformCriteria.class);

    private String apiName;
    private String apiVersion;
    /**
     * Stays false until a container sets it; in this class only getFlows reads it.
     */
    private boolean existingResourceCriteria = false;

    @SuppressWarnings("unchecked")
    @Override
    public boolean matches(MuleEvent event)
    {
        String flowName = event.getFlowConstruct().getName();
        Collection<AutoDiscoveryMetadata> apis = event.getMuleContext().getRegistry().lookupObjects(AutoDiscoveryMetadata.class);

        for (AutoDiscoveryMetadata metadata : apis)
        {
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;
            // All three must hold: the metadata's flow id equals the event's flow name, and its
            // name and version equal the configured ones; the first such entry ends the search.
            if (api.getFlowId().equals(flowName) && metadata.getName().equals(this.apiName) && metadata.getVersion().equals(this.apiVersion))
            {
                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        String flowName = event.getFlowConstruct().getName();
        Collection<AutoDiscoveryMetadata> apis = event.getMuleContext().getRegistry().lookupObjects(AutoDiscoveryMetadata.class);

        for (AutoDiscoveryMetadata metadata : apis)
        {
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;
            // Unlike matches, the configured name and version are ignored here: the first metadata
            // whose flow id equals the flow name supplies the identifier, e.g. name "orders" and
            // version "v1" give "orders/v1".
            if (api.getFlowId().equals(flowName))
            {
                return metadata.getName() + "/" + metadata.getVersion();
            }
        }

        // No API metadata registered for this flow, so fall back to the flow URI
        URI flowUri = MessageSourceUtils.getUriFromFlow(event.getFlowConstruct());

        // A flow with no resolvable URI yields null.
        return flowUri != null ? flowUri.toString() : null;

    }

    @SuppressWarnings("unchecked")
    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        Set<Flow> flows = new HashSet<Flow>();
        Collection<AutoDiscoveryMetadata> apis = muleContext.getRegistry().lookupObjects(AutoDiscoveryMetadata.class);

        for (AutoDiscoveryMetadata metadata : apis)
        {
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;

            if (metadata.getName().equals(this.apiName) && metadata.getVersion().equals(this.apiVersion))
            {
                flows.add(api.getFlow());
                // Resource.getFlows returns APIkit resource flows, so without adding them here the
                // composite's intersection could hold only the API's main flow, and only if that
                // flow were also a resource flow.
                if (existingResourceCriteria)
                {
                    AbstractConfiguration config = api.getApikitConfiguration();
                    if (config != null)
                    {
                        if (LOGGER.isTraceEnabled())
                        {
                            LOGGER.trace("Config RestFlowMap is " + config.getRestFlowMap());
                        }
                        if (config.getRestFlowMap() == null)
                        {
                            // Skips to the next metadata entry; the main flow was already added
                            // above.
                            continue;
                        }
                        for (Map.Entry<String, FlowResolver> entry : config.getRestFlowMap().entrySet())
                        {
                            // Keys are split on colons: "get:/users" gives two parts and is kept,
                            // while a key with no colon gives one part and is skipped.
                            String[] key = entry.getKey().split(":");

                            if (key.length<2)
                            {
                                continue;
                            }

                            flows.add(entry.getValue().getFlow());
                        }
                    }
                }
            }
        }
        return flows;
    }

    @Override
    public String getPassiveIdentifier()
    {
        // Built from the configured values alone, so it is the same for every event; e.g. "orders"
        // and "v1" give "orders/v1".
        return this.apiName + "/" + this.apiVersion;
    }

    public String getApiName()
    {
        return apiName;
    }

    public void setApiName(String apiName)
    {
        this.apiName = apiName;
    }

    public String getApiVersion()
    {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion)
    {
        this.apiVersion = apiVersion;
    }

    @Override
    public void setExistingResourceCriteria(boolean value)
    {
        this.existingResourceCriteria = value;
    }

    @Override
    public void accept(CriteriaVisitor visitor)
    {
        visitor.visit(this);
    }
}
