/*
 * Tests FileSystemPluginDiscoverer against a JUnit-managed temporary folder. Each test lays out
 * plugin directories or copies zip artifacts from ServerPluginFileBuilder into that folder. It
 * then installs a mocked ArtifactDescriptorFactory, calls discover and checks the returned
 * descriptors. The mock answers by testing the File argument with FolderNameMatcher, so each
 * descriptor is tied to a directory whose name equals a builder id. setUp builds a fresh
 * discoverer over the temp path before every test, and each test that needs descriptors sets the
 * factory before calling discover.
 */
package com.garletia.mule.runtime.plugin.discoverer;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.collection.IsIterableWithSize.iterableWithSize;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertTrue;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.mule.runtime.plugin.factory.ServerPluginDescriptor;
import com.garletia.mule.runtime.plugin.integration.ServerPluginFileBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentMatcher;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorCreateException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorFactory;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
class FileSystemPluginDiscovererTestCase extends AbstractMuleTestCase {

  private static final String PLUGIN1_NAME = "plugin1";
  private static final String PLUGIN2_NAME = "plugin2";
  /**
   * Both builders share this class name and only the plugin names differ, so the folder names
   * derived from the builder ids are what tell the two plugins apart.
   */
  private static final String PLUGIN_CLASS_NAME = "org.foo.ServerPlugin";
  /**
   * JUnit creates this folder before each test and removes it afterwards; it is the root the
   * discoverer scans.
   */
  @TempDir
  public Path pluginFolder;
  private FileSystemPluginDiscoverer pluginDiscoverer;
  /**
   * getId supplies the folder name the matchers expect, and getArtifactFile supplies the archive
   * that addZipPluginFile copies in.
   */
  private ServerPluginFileBuilder plugin1FileBuilder = new ServerPluginFileBuilder(PLUGIN1_NAME).withPluginClassName(PLUGIN_CLASS_NAME);
  private ServerPluginFileBuilder plugin2FileBuilder = new ServerPluginFileBuilder(PLUGIN2_NAME).withPluginClassName(PLUGIN_CLASS_NAME);

  @BeforeEach
  public void setUp() throws Exception {
    // Created over the still-empty temp folder, so a test that adds nothing sees no plugins.
    pluginDiscoverer = new FileSystemPluginDiscoverer(pluginFolder);
  }

  @Test
  void discoversNoPlugin() throws Exception {
    // No factory is installed here, and an empty folder must yield an empty list rather than an
    // error.
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertTrue(discovered.isEmpty());
  }

  @Test
  void throwsErrorWhenPluginFolderIsInvalid() throws Exception {
    // Deleting the temp folder before constructing the discoverer leaves the path pointing at
    // nothing. The constructor is expected to accept that path, and the failure is expected to
    // surface only from discover, as IllegalArgumentException.
    Files.delete(pluginFolder);
    FileSystemPluginDiscoverer invalidPluginDiscoverer = new FileSystemPluginDiscoverer(pluginFolder);
    assertThrows(IllegalArgumentException.class, () -> invalidPluginDiscoverer.discover());
  }

  @Test
  void discoversSinglePlugin() throws Exception {
    Files.createDirectory(pluginFolder.resolve(plugin1FileBuilder.getId()));
    // The raw mock is cast to the generic type; the cast is unchecked, and only create is ever
    // stubbed on it.
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    // Stubs create only for a directory named with plugin1's id; any other File gets Mockito's
    // default null.
    when(factory.create(folderNamed(plugin1FileBuilder.getId()), any())).thenReturn(descriptor1);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(1));
    assertThat(discovered, hasItem(descriptor1));
  }

  @Test
  void discoversMultiplePlugins() throws Exception {
    Files.createDirectory(pluginFolder.resolve(plugin1FileBuilder.getId()));
    Files.createDirectory(pluginFolder.resolve(plugin2FileBuilder.getId()));
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN1_NAME);
    // stubFactory maps each folder to its own descriptor, so a two-item result shows that both
    // directories reached the factory.
    stubFactory(factory, descriptor1, descriptor2);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(2));
    assertThat(discovered, hasItem(descriptor1));
    assertThat(discovered, hasItem(descriptor2));
  }

  @Test
  void ignoresBrokenPlugins() throws Exception {
    Files.createDirectory(pluginFolder.resolve(plugin1FileBuilder.getId()));
    Files.createDirectory(pluginFolder.resolve(plugin2FileBuilder.getId()));
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN1_NAME);
    // One answer covers any File and decides by folder name: plugin1 throws
    // ArtifactDescriptorCreateException and plugin2 returns descriptor2. The single-item result
    // therefore expects the discoverer to skip the failing plugin and keep going.
    when(factory.create(any(File.class), any())).thenAnswer(invocation -> {
      File file = invocation.getArgument(0);
      if (folderNamed(file, plugin1FileBuilder.getId())) {
        {
          throw new ArtifactDescriptorCreateException("error");
        }
      } else if (folderNamed(file, plugin2FileBuilder.getId())) {
        {
          return descriptor2;
        }
      }
      // Reached only for a File that is neither plugin folder, which the two directories created
      // above never are.
      return null;
    });
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(1));
    assertThat(discovered, hasItem(descriptor2));
  }

  @Test
  void discoversSingleZipPlugin() throws Exception {
    // Only an archive is present, yet create is stubbed for a directory named by the id, so
    // discover is expected to hand the factory a folder in place of the archive.
    addZipPluginFile(plugin1FileBuilder);
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    when(factory.create(folderNamed(plugin1FileBuilder.getId()), any())).thenReturn(descriptor1);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(1));
    assertThat(discovered, hasItem(descriptor1));
  }

  @Test
  void discoversMultipleZipPlugin() throws Exception {
    addZipPluginFile(plugin1FileBuilder);
    addZipPluginFile(plugin2FileBuilder);
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN2_NAME);
    stubFactory(factory, descriptor1, descriptor2);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(2));
    assertThat(discovered, hasItem(descriptor1));
    assertThat(discovered, hasItem(descriptor2));
  }

  /**
   * Shared answer for the two-plugin tests. It returns descriptor1 for a directory named with
   * plugin1's id, descriptor2 for plugin2's, and null for anything else, including plain files.
   */
  private void stubFactory(ArtifactDescriptorFactory<ServerPluginDescriptor> factory, ServerPluginDescriptor descriptor1, ServerPluginDescriptor descriptor2) {
    when(factory.create(any(File.class), any())).thenAnswer(invocation -> {
      if (new FolderNameMatcher(plugin1FileBuilder.getId()).matches(invocation.getArgument(0))) {
        return descriptor1;
      } else if (new FolderNameMatcher(plugin2FileBuilder.getId()).matches(invocation.getArgument(0))) {
        return descriptor2;
      }
      return null;
    });
  }

  @Test
  void removesZipPluginAfterInstallation() throws Exception {
    // The factory is unstubbed, so every create call returns null; the test checks only that the
    // copied archive is gone after discover, not what was discovered.
    Path emptyZipfile = addZipPluginFile(plugin1FileBuilder);
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    pluginDiscoverer.discover();
    assertThat(Files.exists(emptyZipfile), is(false));
  }

  @Test
  void discoversZipAndFolderPlugin() throws Exception {
    // Mixes both layouts, plugin1 as an archive and plugin2 as a directory; the result must hold
    // one descriptor from each.
    addZipPluginFile(plugin1FileBuilder);
    Files.createDirectory(pluginFolder.resolve(plugin2FileBuilder.getId()));
    ArtifactDescriptorFactory<ServerPluginDescriptor> factory = (ArtifactDescriptorFactory<ServerPluginDescriptor>) mock(ArtifactDescriptorFactory.class);
    ServerPluginDescriptor descriptor1 = new ServerPluginDescriptor(PLUGIN1_NAME);
    ServerPluginDescriptor descriptor2 = new ServerPluginDescriptor(PLUGIN2_NAME);
    stubFactory(factory, descriptor1, descriptor2);
    pluginDiscoverer.setPluginDescriptorFactory(factory);
    List<ServerPluginDescriptor> discovered = pluginDiscoverer.discover();
    assertThat(discovered, iterableWithSize(2));
    assertThat(discovered, hasItem(descriptor1));
    assertThat(discovered, hasItem(descriptor2));
  }

  /**
   * Matches a File only if it is a directory on disk when checked and its last path element equals
   * the name exactly, so a regular file is never matched.
   */
  public static class FolderNameMatcher implements ArgumentMatcher<File> {

    private final String name;

    public FolderNameMatcher(String name) {
      this.name = name;
    }

    @Override
    public boolean matches(File item) {
      return item.isDirectory() && name.equals(item.getName());
    }
  }

  /**
   * Registers the matcher with Mockito for use inside when(...). argThat itself returns null, so
   * the return value is only a placeholder in the stubbed call.
   */
  private File folderNamed(String folderName) {
    return argThat(new FolderNameMatcher(folderName));
  }

  /**
   * Plain boolean form for use inside thenAnswer lambdas, where no Mockito matcher should be
   * registered.
   */
  private boolean folderNamed(File folder, String folderName) {
    return new FolderNameMatcher(folderName).matches(folder);
  }

  private Path addZipPluginFile(ServerPluginFileBuilder serverPluginFileBuilder) throws Exception {
    // The copy keeps the artifact's own file name and sits directly in the scanned folder;
    // Files.copy without options fails if that name already exists.
    Path emptyZipFile = pluginFolder.resolve(serverPluginFileBuilder.getArtifactFile().getFileName());
    Files.copy(serverPluginFileBuilder.getArtifactFile(), emptyZipFile);
    return emptyZipFile;
  }

}
