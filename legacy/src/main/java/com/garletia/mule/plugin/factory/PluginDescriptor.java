package com.garletia.mule.plugin.factory;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a plugin folder's descriptor says about the plugin: its name (the folder's), class, whether
 * it is enabled, class loader overrides, the class prefixes it exports or blocks, and the
 * remaining custom properties.
 */
public class PluginDescriptor
{
    private String name;
    private File rootFolder;
    private String className;
    /**
     * A descriptor counts as enabled unless it is set otherwise.
     */
    private boolean enabled = true;
    /**
     * The default is an empty set that cannot be added to. To change it, pass a new set to
     * setLoaderOverride instead of adding to the returned one.
     */
    private Set<String> loaderOverride = Collections.emptySet();
    private List<String> exportedPrefixNames = new LinkedList<>();
    private List<String> blockedPrefixNames = new LinkedList<>();
    /**
     * This map is final and never replaced. Entries are added through addCustomProperty or through
     * the live map that the getter returns.
     */
    private final Map<String, String> customProperties = new HashMap<>();

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public File getRootFolder()
    {
        return rootFolder;
    }

    public void setRootFolder(File rootFolder)
    {
        this.rootFolder = rootFolder;
    }

    public String getClassName()
    {
        return className;
    }

    /**
     * Rejects null, empty and whitespace-only names. A name with surrounding spaces is stored as
     * given, not trimmed.
     */
    public void setClassName(String className)
    {
        if (className == null || className.trim().isEmpty())
        {
            throw new IllegalArgumentException("Plugin class name cannot be empty");
        }
        this.className = className;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public Set<String> getLoaderOverride()
    {
        return loaderOverride;
    }

    public void setLoaderOverride(Set<String> loaderOverride)
    {
        this.loaderOverride = loaderOverride;
    }

    public List<String> getExportedPrefixNames()
    {
        return exportedPrefixNames;
    }

    public void setExportedPrefixNames(List<String> exportedPrefixNames)
    {
        this.exportedPrefixNames = exportedPrefixNames;
    }

    public List<String> getBlockedPrefixNames()
    {
        return blockedPrefixNames;
    }

    public void setBlockedPrefixNames(List<String> blockedPrefixNames)
    {
        this.blockedPrefixNames = blockedPrefixNames;
    }

    public Map<String, String> getCustomProperties()
    {
        return customProperties;
    }

    /**
     * A repeated name replaces the earlier value.
     */
    public void addCustomProperty(String name, String value)
    {
        customProperties.put(name, value);
    }
}
