package com.garletia.mule.datamapper.config;

import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;

/**
 * The data-mapper module as the host's lifecycle sees it: initialise starts the module, dispose stops it.
 */
public class DataMapperModuleLifecycleAdapter extends DataMapperModuleCapabilitiesAdapter implements Initialisable, Disposable
{

    /**
     * Dispose only calls shutdown. Initialise comes from the superclass.
     */
    @Override
    public void dispose()
    {
        shutdown();
    }
}
