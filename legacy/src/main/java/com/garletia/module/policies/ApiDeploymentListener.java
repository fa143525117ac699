package com.garletia.module.policies;

import com.garletia.module.autodiscovery.utils.ApiKey;

/**
 * Interface for listening to api deployment events
 */
public interface ApiDeploymentListener
{

    /**
     * Called once per API of an application, after policies have been applied on deployment.
     */
    public void onApiDeployment(ApiKey apiKey);
}
