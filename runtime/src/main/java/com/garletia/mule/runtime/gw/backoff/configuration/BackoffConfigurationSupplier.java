/*
 * Builds backoff configurations from a gateway configuration. Both methods use the Builder
 * defaults, and the schedule-once variant also turns on fast recovery.
 */
package com.garletia.mule.runtime.gw.backoff.configuration;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;

public class BackoffConfigurationSupplier
{

    public BackoffConfiguration forScheduling(final GatewayConfiguration configuration)
    {
        return new BackoffConfiguration.Builder(configuration).build();
    }

    public BackoffConfiguration forScheduleOnce(final GatewayConfiguration configuration)
    {
        return new BackoffConfiguration.Builder(configuration).fastRecovery().build();
    }

}
