/*
 * Finds plugins in a single folder. Each discover call first expands zip archives into subfolders
 * named after them and deletes the archives. It then builds a descriptor from every subfolder. A
 * failure on one archive or folder is logged and skipped, so one bad plugin does not stop the
 * others. The descriptor factory defaults to MulePluginDescriptorFactory and can be replaced
 * through its setter.
 */
package com.garletia.mule.plugin.discoverer;

import com.garletia.mule.plugin.factory.MulePluginDescriptorFactory;
import com.garletia.mule.plugin.factory.PluginDescriptor;
import com.garletia.mule.plugin.factory.PluginDescriptorFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.FileUtils;
import org.mule.util.FilenameUtils;

public class FileSystemPluginDiscoverer implements PluginDiscoverer
{

    /**
     * Matched with WildcardFileFilter's default case sensitivity, so an archive ending in .ZIP is
     * not picked up.
     */
    public static final String ZIP_FILE = "*.zip";

    protected static final Log logger = LogFactory.getLog(FileSystemPluginDiscoverer.class);

    private final File pluginsFolder;
    private PluginDescriptorFactory pluginDescriptorFactory = new MulePluginDescriptorFactory();

    public FileSystemPluginDiscoverer(File pluginsFolder)
    {
        this.pluginsFolder = pluginsFolder;
    }

    @Override
    public List<PluginDescriptor> discover()
    {
        // Checked on every call, so a folder removed after construction fails here rather than
        // inside the listing below.
        if (!pluginsFolder.exists())
        {
            throw new IllegalArgumentException("Plugins folder does not exist: " + pluginsFolder);
        }

        // Unzipping comes first so archives added since the last call are listed as folders in the
        // same pass.
        unzipNewPluginFiles();

        return createPluginsFromFolders();
    }

    private List<PluginDescriptor> createPluginsFromFolders()
    {
        LinkedList<PluginDescriptor> result = new LinkedList<>();

        // Only directories count; any other loose file is ignored.
        File[] directories = pluginsFolder.listFiles((java.io.FileFilter) DirectoryFileFilter.DIRECTORY);
        for (File file : directories)
        {
            try
            {
                PluginDescriptor descriptor = pluginDescriptorFactory.create(file);
                result.add(descriptor);
            }
            catch (Exception e)
            {
                // A folder whose descriptor cannot be built is left out, so the result can hold
                // fewer entries than there are folders.
                logger.warn(String.format("Cannot load descriptor for plugin '%s'", file.getName()));
            }
        }
        return result;
    }

    private void unzipNewPluginFiles()
    {
        FilenameFilter fileFilter = new WildcardFileFilter(ZIP_FILE);
        File[] files = pluginsFolder.listFiles(fileFilter);
        for (File file : files)
        {
            try
            {
                if (logger.isInfoEnabled())
                {
                    logger.info("Unzipping plugin file: " + file.getName());
                }
                // For example, foo-1.0.zip unpacks into a sibling folder named foo-1.0.
                File pluginFolder = new File(pluginsFolder, FilenameUtils.getBaseName(file.getName()));
                FileUtils.unzip(file, pluginFolder);
            }
            catch (Exception e)
            {
                logger.warn(String.format("Cannot unzip plugin file '%s'", file.getName()));
            }
            // The archive is deleted even when unzipping failed; if deletion fails, it is unzipped
            // again on the next discover.
            if (!file.delete())
            {
                logger.warn(String.format("Cannot delete plugin file '%s'. Plugin will be overwritten on restart", file.getName()));
            }
        }
    }

    /**
     * Only affects discover calls made after it is set.
     */
    public void setPluginDescriptorFactory(PluginDescriptorFactory pluginDescriptorFactory)
    {
        this.pluginDescriptorFactory = pluginDescriptorFactory;
    }
}
