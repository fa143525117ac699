package com.garletia.mule.runtime.plugin.discoverer;

import static java.util.Optional.empty;

import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;
import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorFactory;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorValidatorBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds plugins as subfolders of one folder, first expanding any zip files placed there into a folder named after the
 * zip without its extension. The zip is deleted afterwards.
 */
public class FileSystemPluginDiscoverer implements PluginDiscoverer {

  private static final Logger logger = LoggerFactory.getLogger(FileSystemPluginDiscoverer.class);
  private static final String ZIP_FILE = "*.zip";

  private final Path pluginsFolder;
  private ArtifactDescriptorFactory<ServerPluginDescriptor> pluginDescriptorFactory =
      new ServerPluginDescriptorFactory(null, ArtifactDescriptorValidatorBuilder.builder());

  public FileSystemPluginDiscoverer(Path pluginsFolder) {
    this.pluginsFolder = pluginsFolder;
  }

  @Override
  public List<ServerPluginDescriptor> discover() {
    if (!Files.isDirectory(pluginsFolder)) {
      throw new IllegalArgumentException("Plugins folder does not exist: " + pluginsFolder);
    }
    // Unzipping first lets plugins from new zips be found by this same call.
    unzipNewPluginFiles();
    return createPluginsFromFolders();
  }

  private List<ServerPluginDescriptor> createPluginsFromFolders() {
    List<ServerPluginDescriptor> result = new LinkedList<>();
    // Only subfolders are candidates; plain files other than zips are ignored.
    try (DirectoryStream<Path> folders = Files.newDirectoryStream(pluginsFolder, Files::isDirectory)) {
      for (Path folder : folders) {
        try {
          // A descriptor that fails is logged and skipped, so one broken plugin never stops the
          // others loading. A null descriptor is dropped.
          ServerPluginDescriptor descriptor = pluginDescriptorFactory.create(folder.toFile(), empty());
          if (descriptor != null) {
            result.add(descriptor);
          }
        } catch (Exception e) {
          logger.warn(String.format("Cannot load descriptor for plugin '%s'", folder.getFileName()), e);
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read plugins folder: " + pluginsFolder, e);
    }
    return result;
  }

  private void unzipNewPluginFiles() {
    try (DirectoryStream<Path> zips = Files.newDirectoryStream(pluginsFolder, ZIP_FILE)) {
      for (Path zip : zips) {
        String fileName = zip.getFileName().toString();
        logger.info("Unzipping plugin file: {}", fileName);
        try {
          // The folder name is the file name up to its last dot, so "a.b.zip" unzips into "a.b".
          unzip(zip, pluginsFolder.resolve(fileName.substring(0, fileName.lastIndexOf('.'))));
        } catch (IOException e) {
          logger.warn(String.format("Cannot unzip plugin file '%s'", fileName), e);
        }
        // The zip is deleted even when unzipping failed, and a partial folder may remain.
        try {
          Files.delete(zip);
        } catch (IOException e) {
          // If deleting fails, the zip is unzipped again on the next discovery and overwrites the
          // folder's files.
          logger.warn("Cannot delete plugin file '{}'. Plugin will be overwritten on restart", fileName);
        }
      }
    } catch (IOException e) {
      throw new IllegalArgumentException("Cannot read plugins folder: " + pluginsFolder, e);
    }
  }

  private static void unzip(Path zip, Path targetFolder) throws IOException {
    Files.createDirectories(targetFolder);
    try (InputStream in = Files.newInputStream(zip); ZipInputStream zipStream = new ZipInputStream(in)) {
      for (ZipEntry entry = zipStream.getNextEntry(); entry != null; entry = zipStream.getNextEntry()) {
        // The normalized path must stay under the target folder. An entry like "../x" is rejected,
        // but entries already written are kept.
        Path target = targetFolder.resolve(entry.getName()).normalize();
        if (!target.startsWith(targetFolder)) {
          throw new IOException("Zip entry outside of the target folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          // Parents are created for each file because zips need not contain separate directory
          // entries.
          Files.createDirectories(target.getParent());
          // Copies only the current entry, since the zip stream ends at the entry boundary.
          Files.copy(zipStream, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  public void setPluginDescriptorFactory(ArtifactDescriptorFactory<ServerPluginDescriptor> pluginDescriptorFactory) {
    this.pluginDescriptorFactory = pluginDescriptorFactory;
  }
}
