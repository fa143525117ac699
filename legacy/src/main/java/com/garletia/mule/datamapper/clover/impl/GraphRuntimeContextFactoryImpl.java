package com.garletia.mule.datamapper.clover.impl;

import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.aldetec.graph.runtime.GraphRuntimeContext;

/**
 * Runtime contexts seeded with the engine settings of the classpath resource /clover-config.properties
 * (when present), running with the creating thread's context class loader.
 */
public class GraphRuntimeContextFactoryImpl implements GraphRuntimeContextFactory
{
    private static final String CONFIG_RESOURCE_PATH = "/clover-config.properties";

    private final Properties defaults = new Properties();

    public GraphRuntimeContextFactoryImpl() throws IOException
    {
        // The leading slash resolves the name from the class path root, not from this package. A
        // missing resource gives null and leaves the defaults empty.
        InputStream config = GraphRuntimeContextFactoryImpl.class.getResourceAsStream(CONFIG_RESOURCE_PATH);
        if (config != null)
        {
            try
            {
                defaults.load(config);
            }
            finally
            {
                config.close();
            }
        }
    }

    @Override
    public GraphRuntimeContext createGraphRuntimeContext()
    {
        return createGraphRuntimeContext(null);
    }

    @Override
    public GraphRuntimeContext createGraphRuntimeContext(Properties properties)
    {
        Properties all = new Properties();
        // Caller properties are copied after the file's, so on a shared key the caller wins: a
        // file value of 1 and a caller value of 2 give 2.
        all.putAll(defaults);
        if (properties != null)
        {
            all.putAll(properties);
        }
        GraphRuntimeContext context = new GraphRuntimeContext();
        context.setAdditionalProperties(all);
        // This is the class loader of the thread creating the context, which may differ from the
        // one that built this factory.
        context.setClassLoader(Thread.currentThread().getContextClassLoader());
        return context;
    }
}
