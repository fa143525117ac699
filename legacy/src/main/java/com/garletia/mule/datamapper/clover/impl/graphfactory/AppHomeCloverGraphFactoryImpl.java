package com.garletia.mule.datamapper.clover.impl.graphfactory;

import com.garletia.mule.module.datamapper.clover.api.GraphRuntimeContextFactory;

import java.io.File;

import org.mule.api.MuleContext;

/**
 * Finds a graph by its path: on the application's class path first, then as a file under the
 * application's home (the working directory of its configuration), then as a file path of its own.
 */
public class AppHomeCloverGraphFactoryImpl extends DefaultGraphFactoryImpl
{
    private final MuleContext muleContext;

    public AppHomeCloverGraphFactoryImpl(MuleContext muleContext, GraphRuntimeContextFactory runtimeContextFactory)
    {
        super(runtimeContextFactory);
        this.muleContext = muleContext;
    }

    @Override
    protected File graphFile(String graphPath)
    {
        // This file is used only when it exists. Otherwise the path is tried as given. The class
        // path has already been searched before this runs.
        File graphFile = new File(muleContext.getConfiguration().getWorkingDirectory(), graphPath);
        return graphFile.exists() ? graphFile : super.graphFile(graphPath);
    }
}
