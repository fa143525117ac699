// Stand-in for the older-generation host's org.mule.transport.AbstractConnector: called members only.
package org.mule.transport;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.Transformer;
import org.mule.api.transport.Connector;

/**
 * A transport's connector. Its defaults come from the transport's service descriptor
 * META-INF/services/org/mule/transport/PROTOCOL.properties, where the connector's service overrides win.
 */
public abstract class AbstractConnector implements Initialisable, Connector {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected final MuleContext muleContext;
    private final Map<String, String> serviceOverrides = new HashMap<>();

    protected AbstractConnector(MuleContext context) { this.muleContext = context; }

    public abstract String getProtocol();

    public MuleContext getMuleContext() { return muleContext; }

    private String name = getClass().getSimpleName();
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public final void initialise() throws InitialisationException { doInitialise(); }

    protected void doInitialise() throws InitialisationException { }
    protected void doConnect() throws Exception { }
    protected void doDisconnect() throws Exception { }
    protected void doStart() throws org.mule.api.MuleException { }
    protected void doStop() throws org.mule.api.MuleException { }
    protected void doDispose() { }
    public void connect() throws Exception { doConnect(); }
    public void start() throws org.mule.api.MuleException { doStart(); }
    public void stop() throws org.mule.api.MuleException { doStop(); }
    public void disconnect() throws Exception { doDisconnect(); }
    public void dispose() { doDispose(); }
    protected Object getReceiverKey(org.mule.api.construct.FlowConstruct flowConstruct, org.mule.api.endpoint.InboundEndpoint endpoint) {
        return endpoint.getEndpointURI().getAddress();
    }

    public void setServiceOverrides(Map<String, String> overrides) { serviceOverrides.putAll(overrides); }

    /** The descriptor's "inbound.transformer" classes (comma-separated), each made, given the context and initialised. */
    public List<Transformer> getDefaultInboundTransformers(ImmutableEndpoint endpoint) {
        String names = serviceProperty("inbound.transformer");
        if (names == null) return null;
        List<Transformer> transformers = new ArrayList<>();
        for (String name : names.split(",")) {
            try {
                Transformer t = (Transformer) Class.forName(name.trim(), true, getClass().getClassLoader()).getDeclaredConstructor().newInstance();
                if (t instanceof MuleContextAware) ((MuleContextAware) t).setMuleContext(muleContext);
                t.initialise();
                transformers.add(t);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot create transformer " + name + " of transport " + getProtocol(), e);
            }
        }
        return transformers;
    }

    private String serviceProperty(String key) {
        if (serviceOverrides.containsKey(key)) return serviceOverrides.get(key);
        Properties p = new Properties();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("META-INF/services/org/mule/transport/" + getProtocol() + ".properties")) {
            if (in == null) return null;
            p.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return p.getProperty(key);
    }
}
