/*
 * Builds a PluginDescriptor from a plugin folder. It requires exactly one mule-plugin.properties
 * file in the folder, loads it, and uses the folder as root and its name as the plugin name. It
 * then parses the known keys. Each parse step removes its key from the loaded Properties, so the
 * last step copies only the remaining keys into the descriptor as custom properties. This is why
 * parsePluginCustomProperties must stay last in create. Errors surface as InvalidPluginException.
 */
package com.garletia.mule.plugin.factory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.filefilter.NameFileFilter;
import org.mule.util.PropertiesUtils;
import org.mule.util.StringUtils;

public class MulePluginDescriptorFactory implements PluginDescriptorFactory {

    public static final String DESCRIPTOR_FILENAME = "mule-plugin.properties";
    public static final String PLUGIN_CLASS_NAME = "plugin.className";
    public static final String PLUGIN_ENABLED = "plugin.enabled";
    public static final String LOADER_OVERRIDES = "loader.overrides";
    public static final String EXPORTED_CLASSES = "plugin.exported";

    @Override
    public PluginDescriptor create(File pluginFolder) throws InvalidPluginException {
        File descriptorFile = findDescriptorFile(pluginFolder);
        Properties pluginProperties = readDescriptorProperties(descriptorFile);
        PluginDescriptor descriptor = new PluginDescriptor();
        descriptor.setRootFolder(pluginFolder);
        descriptor.setName(pluginFolder.getName());
        parsePluginClass(pluginProperties, descriptor);
        parsePluginEnabled(pluginProperties, descriptor);
        parseLoaderOverrides(pluginProperties, descriptor);
        parseExportedClasses(pluginProperties, descriptor);
        parsePluginCustomProperties(pluginProperties, descriptor);
        return descriptor;
    }

    private void parsePluginCustomProperties(Properties pluginProperties, PluginDescriptor descriptor) {
        // propertyNames lists keys from the Properties and from its defaults chain. Every key is
        // cast to String.
        Enumeration<?> enumeration = pluginProperties.propertyNames();
        while (enumeration.hasMoreElements()) {
            Object key = enumeration.nextElement();
            descriptor.addCustomProperty((String)key, pluginProperties.getProperty((String)key));
        }
    }

    private File findDescriptorFile(File pluginFolder) {
        FilenameFilter fileFilter = new NameFileFilter(DESCRIPTOR_FILENAME);
        File[] pluginFiles = pluginFolder.listFiles(fileFilter);
        // A null listing, as for a missing, non-directory or unreadable folder, is rejected. So is
        // any count other than one.
        if (pluginFiles == null || pluginFiles.length != 1) {
            throw new InvalidPluginException("Plugin folder does not contain file: " + DESCRIPTOR_FILENAME);
        }
        return pluginFiles[0];
    }

    /**
     * className is null when the key is absent; whether that is rejected is up to setClassName. An
     * IllegalArgumentException from it becomes InvalidPluginException quoting the raw value.
     */
    private void parsePluginClass(Properties pluginProperties, PluginDescriptor descriptor) {
        String className = pluginProperties.getProperty(PLUGIN_CLASS_NAME);
        try {
            descriptor.setClassName(className);
            pluginProperties.remove(PLUGIN_CLASS_NAME);
        }
        catch (IllegalArgumentException e) {
            throw new InvalidPluginException(String.format("Invalid value for '%s' property: %s", PLUGIN_CLASS_NAME, className));
        }
    }

    private void parsePluginEnabled(Properties pluginProperties, PluginDescriptor descriptor) {
        // An absent key leaves the descriptor's default. Boolean.parseBoolean maps anything but a
        // case-insensitive "true" to false, so "yes" gives false.
        if (pluginProperties.get(PLUGIN_ENABLED) != null){
            descriptor.setEnabled(Boolean.parseBoolean(pluginProperties.getProperty(PLUGIN_ENABLED)));
            pluginProperties.remove(PLUGIN_ENABLED);
        }
    }

    private void parseLoaderOverrides(Properties pluginProperties, PluginDescriptor descriptor) {
        String overrideString = pluginProperties.getProperty(LOADER_OVERRIDES);
        // Blank values are ignored. The value is split on commas with no trimming, so "a, b"
        // yields "a" and " b"; duplicate entries collapse in the set.
        if (StringUtils.isNotBlank(overrideString)) {
            Set<String> values = new HashSet<>();
            String[] overrides = overrideString.split(",");
            Collections.addAll(values, overrides);
            descriptor.setLoaderOverride(values);
        }
        // Removed even when blank, so the key never reaches the custom properties.
        pluginProperties.remove(LOADER_OVERRIDES);
    }

    private void parseExportedClasses(Properties pluginProperties, PluginDescriptor descriptor) {
        String exportedClasses = pluginProperties.getProperty(EXPORTED_CLASSES);
        if (StringUtils.isNotBlank(exportedClasses)) {
            List<String> exportedPrefixes = new LinkedList<String>();
            List<String> blockedPrefixes = new LinkedList<String>();
            for (String exported : exportedClasses.split(",")) {
                // A leading "-" marks a blocked prefix, and the dash is stripped. For example,
                // "org.a,-org.b" exports "org.a" and blocks "org.b". Entries are not trimmed and
                // keep their order.
                if (exported.startsWith("-")) {
                    blockedPrefixes.add(exported.substring(1, exported.length()));
                }
                else {
                    exportedPrefixes.add(exported);
                }
            }

            descriptor.setExportedPrefixNames(exportedPrefixes);
            descriptor.setBlockedPrefixNames(blockedPrefixes);
        }

        pluginProperties.remove(EXPORTED_CLASSES);
    }

    private Properties readDescriptorProperties(File descriptorFile) {
        try {
            // The absolute path and this class are passed to PropertiesUtils. Any IOException
            // becomes InvalidPluginException.
            Properties pluginProperties = PropertiesUtils.loadProperties(descriptorFile.getAbsolutePath(), getClass());
            return pluginProperties;
        }
        catch (IOException e) {
            throw new InvalidPluginException("Cannot read plugin info", e);
        }
    }
}
