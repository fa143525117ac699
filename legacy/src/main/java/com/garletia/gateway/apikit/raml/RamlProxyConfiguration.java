package com.garletia.gateway.apikit.raml;

import org.mule.module.apikit.AbstractConfiguration;

/**
 * The APIkit configuration of a RAML proxy.
 */
public abstract class RamlProxyConfiguration extends AbstractConfiguration
{
}
