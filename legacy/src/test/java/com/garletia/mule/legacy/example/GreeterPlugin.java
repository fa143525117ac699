package com.garletia.mule.legacy.example;

import com.garletia.mule.plugin.MulePlugin;
import com.garletia.mule.plugin.PluginProperty;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A plugin as a user would drop into the plugins folder: it records its lifecycle.
 */
public class GreeterPlugin implements MulePlugin
{
    public static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @PluginProperty(description = "what the plugin says when it starts")
    private String greeting = "hello";

    private File workingDirectory;

    public String getGreeting()
    {
        return greeting;
    }

    public void setGreeting(String greeting)
    {
        this.greeting = greeting;
    }

    @Override
    public void setWorkingDirectory(File workingDirectory)
    {
        this.workingDirectory = workingDirectory;
    }

    @Override
    public boolean isDisabledOnEnvironment()
    {
        return false;
    }

    @Override
    public void initialise()
    {
        EVENTS.add("initialise " + workingDirectory.getName());
    }

    @Override
    public void start()
    {
        EVENTS.add("start: " + greeting);
    }

    @Override
    public void stop()
    {
        EVENTS.add("stop");
    }

    @Override
    public void dispose()
    {
        EVENTS.add("dispose");
    }
}
