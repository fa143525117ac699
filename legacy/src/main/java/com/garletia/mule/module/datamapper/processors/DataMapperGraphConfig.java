/*
 * Holds the settings for one transformation graph: its path, a name and an initial pool size that
 * defaults to 0. DataMapperMessageProcessor uses a config set on it directly, or else the single
 * one registered, and copies the path and pool size into its module.
 */
package com.garletia.mule.module.datamapper.processors;

public class DataMapperGraphConfig
{
    private String transformationGraphPath;
    private String name;
    private int initialPoolSize = 0;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setInitialPoolSize(int initialPoolSize)
    {
        this.initialPoolSize = initialPoolSize;
    }

    public String getTransformationGraphPath()
    {
        return transformationGraphPath;
    }

    public void setTransformationGraphPath(String transformationGraphPath)
    {
        this.transformationGraphPath = transformationGraphPath;
    }

    public int getInitialPoolSize()
    {
        return initialPoolSize;
    }
}
