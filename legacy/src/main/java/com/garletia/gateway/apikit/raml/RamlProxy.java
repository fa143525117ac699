package com.garletia.gateway.apikit.raml;

import org.mule.api.processor.MessageProcessor;

/**
 * A flow's RAML proxy: routes each request to the flow of its RAML resource.
 */
public interface RamlProxy extends MessageProcessor
{
    /**
     * The APIkit configuration this proxy routes with.
     */
    RamlProxyConfiguration getConfig();
}
