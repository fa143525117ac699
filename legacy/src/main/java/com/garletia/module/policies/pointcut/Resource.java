/*
 * Selects APIkit resource flows and matches events by two regular expressions, one for the HTTP
 * method and one for the resource URI template. The setters compile each pattern when its string
 * is set, so both must be set before getFlows or matches runs. getFlows tests the keys of each
 * APIkit configuration's rest flow map, while matches tests the action that a configuration
 * resolves for the event.
 */
package com.garletia.module.policies.pointcut;

import com.garletia.gateway.apikit.raml.APIKitConfiguration;
import com.garletia.gateway.apikit.raml.RamlProxyConfiguration;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.apikit.FlowResolver;
import org.mule.module.apikit.HttpProtocolAdapter;
import org.mule.raml.interfaces.model.IAction;

public class Resource implements Criteria
{
    private static final Logger LOGGER = Logger.getLogger(Resource.class);

    private String methodRegex;
    private String uriTemplateRegex;

    /**
     * Compiled forms of the two regex strings, kept in step with them only through the setters.
     */
    private Pattern methodPattern;
    private Pattern uriTemplatePattern;

    @Override
    public Set<Flow> getFlows(MuleContext muleContext)
    {
        Set<Flow> selectedFlows = new HashSet<Flow>();
        Collection<AbstractConfiguration> configurations = new APIKitConfiguration().getConfigurations(muleContext);
        for (AbstractConfiguration config : configurations)
        {
            if (config.getRestFlowMap() == null)
            {
                continue;
            }
           if (LOGGER.isTraceEnabled())
           {
               LOGGER.trace("Filtering pointcut by resource using templateUriRegex: " + this.uriTemplateRegex + " and methodRegex: " + this.methodRegex);
           }
           for (Map.Entry<String, FlowResolver> entry : config.getRestFlowMap().entrySet())
           {
               // Keys are read as method before the first colon and URI template after it; parts
               // beyond the second are ignored.
               String[] key = entry.getKey().split(":");

               if (key.length<2)
               {
                   continue;
               }
               // matches() needs the whole string to fit: with methodRegex "GET" and
               // uriTemplateRegex "/users/.*", the key "get:/users/{id}" is selected because the
               // method test ignores case, while "get:/users" is not.
               if (methodPattern.matcher(key[0]).matches() && uriTemplatePattern.matcher(key[1]).matches())
               {
                   selectedFlows.add(entry.getValue().getFlow());
               }
           }
        }
        return selectedFlows;
    }

    @Override
    public String getPassiveIdentifier()
    {
        // URI template first, then method, e.g. "/users/.*:GET", the same order as the active
        // identifier.
        return this.uriTemplateRegex + ":" + this.methodRegex;
    }

    public String getMethodRegex()
    {
        return methodRegex;
    }

    public void setMethodRegex(String methodRegex)
    {
        this.methodRegex = methodRegex;
        // The method pattern ignores case; the URI template pattern set below does not.
        this.methodPattern = Pattern.compile(methodRegex, Pattern.CASE_INSENSITIVE);
    }

    public String getUriTemplateRegex()
    {
        return uriTemplateRegex;
    }

    public void setUriTemplateRegex(String uriTemplateRegex)
    {
        this.uriTemplateRegex = uriTemplateRegex;
        this.uriTemplatePattern = Pattern.compile(uriTemplateRegex);
    }

    @Override
    public boolean matches(MuleEvent event)
    {
        Collection<AbstractConfiguration> configurations = new APIKitConfiguration().getConfigurations(event.getMuleContext());

        for (AbstractConfiguration config : configurations)
        {
            IAction action = config.getEventAction(event);
            if (action != null) {
                String method = action.getType().toString();
                String uri = action.getResource().getUri();
                // The first configuration whose resolved action fits both patterns ends the
                // search; configurations that resolve no action are skipped.
                if (methodPattern.matcher(method).matches() && uriTemplatePattern.matcher(uri).matches()) {
                    return true;
                }
            }
        }

        return false;
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        HttpProtocolAdapter adapter = new HttpProtocolAdapter(event);
        // Built from the adapter's resource URI and method for the current request, joined as
        // uri:method.
        return adapter.getResourceURI() + ":" + adapter.getMethod();
    }

    private Collection<AbstractConfiguration> getConfigurations(MuleContext context)
    {
        Collection<AbstractConfiguration> configurations = AbstractConfiguration.getAllConfigurations(context);
        configurations.addAll(context.getRegistry().lookupObjects(RamlProxyConfiguration.class));
        return configurations;
    }

    @Override
    public void accept(CriteriaVisitor visitor)
    {
        visitor.visit(this);
    }

}
