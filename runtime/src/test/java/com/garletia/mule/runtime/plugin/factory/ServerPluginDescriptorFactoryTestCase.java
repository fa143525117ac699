/*
 * Tests that ServerPluginDescriptorFactory builds a ServerPluginDescriptor from the
 * mule-artifact.json file in a plugin folder. The DescriptorLoaderRepository is mocked. setUp
 * makes it return a bundle loader that always yields one fixed bundle descriptor, plus a mock
 * class loader configuration loader. The tests therefore cover reading the JSON file and mapping
 * its fields. The tests use JUnit Jupiter annotations for setup, temporary folders and test
 * methods. One test covers a folder with no descriptor file, one a file written by the runtime's
 * model serializer, and one a file written by PluginDescriptorFileBuilder.
 */
package com.garletia.mule.runtime.plugin.factory;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.artifact.ArtifactType.SERVER_PLUGIN;

import com.garletia.mule.runtime.plugin.SimpleMulePlugin;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.api.artifact.ArtifactType;
import org.mule.runtime.api.deployment.meta.MuleArtifactLoaderDescriptor;
import org.mule.runtime.api.deployment.meta.MuleServerPluginModel;
import org.mule.runtime.api.deployment.meta.MuleServerPluginModel.MuleServerPluginModelBuilder;
import org.mule.runtime.api.deployment.meta.Product;
import org.mule.runtime.api.deployment.persistence.MuleServerPluginModelJsonSerializer;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorCreateException;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptorValidatorBuilder;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptorLoader;
import org.mule.runtime.module.artifact.api.descriptor.ClassLoaderConfigurationLoader;
import org.mule.runtime.module.artifact.api.descriptor.DescriptorLoaderRepository;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@Feature("Server plugins")
@Story("Artifact descriptors")
public class ServerPluginDescriptorFactoryTestCase extends AbstractMuleTestCase {

  private static final String PLUGIN_NAME = "test";
  private static final String MULE_VERSION = "4.0.0";

  /**
   * JUnit Jupiter injects a new empty temporary directory for each test, so the empty-folder test
   * has no descriptor file to read.
   */
  @TempDir
  public File pluginFolder;

  private final DescriptorLoaderRepository descriptorLoaderRepository = mock(DescriptorLoaderRepository.class);

  /**
   * The factory holds the repository mock, so the stubs that setUp adds later take effect on the
   * same object.
   */
  private final ServerPluginDescriptorFactory factory =
      new ServerPluginDescriptorFactory(descriptorLoaderRepository, ArtifactDescriptorValidatorBuilder.builder());

  @BeforeEach
  public void setUp() throws Exception {
    BundleDescriptorLoader bundleDescriptorLoader = mock(BundleDescriptorLoader.class);
    // Both stubs accept any id and any artifact type, so only the requested loader class decides
    // whether the bundle loader or the class loader configuration loader is returned.
    when(descriptorLoaderRepository.get(anyString(), any(ArtifactType.class), eq(BundleDescriptorLoader.class)))
        .thenReturn(bundleDescriptorLoader);
    // The bundle coordinates are fixed, and the classifier comes from the SERVER_PLUGIN artifact
    // type.
    BundleDescriptor bundleDescriptor = new BundleDescriptor.Builder()
        .setGroupId("org.test")
        .setArtifactId("plugin")
        .setVersion("1.0.0")
        .setClassifier(SERVER_PLUGIN.getMavenArtifactClassifier())
        .build();
    // The loader ignores its arguments, so the bundle descriptor is the same whatever the JSON
    // declares.
    when(bundleDescriptorLoader.load(any(), any(), any())).thenReturn(bundleDescriptor);

    when(descriptorLoaderRepository.get(anyString(), any(ArtifactType.class), eq(ClassLoaderConfigurationLoader.class)))
        .thenReturn(mock(ClassLoaderConfigurationLoader.class));
  }

  @Test
  void throwsExceptionOnEmptyPluginFolder() throws Exception {
    try {
      // The folder holds no mule-artifact.json, so create is expected to throw, and the message
      // must name that file.
      factory.create(pluginFolder, Optional.empty());
      fail("Able to create an empty plugin");
    } catch (ArtifactDescriptorCreateException e) {
      assertThat(e.getMessage(), containsString("mule-artifact.json"));
    }
  }

  @Test
  void createsValidDescriptor() throws Exception {


    // The minimum Mule version is set here and again below with MULE_VERSION. Both values are
    // "4.0.0", so the later call does not change the result.
    MuleServerPluginModelBuilder serverPluginModelBuilder = new MuleServerPluginModelBuilder()
        .setName(PLUGIN_NAME)
        .setMinMuleVersion("4.0.0")
        .withPluginClassName(SimpleMulePlugin.class.getName());

    //Bundle descriptor
    serverPluginModelBuilder.withBundleDescriptorLoader(new MuleArtifactLoaderDescriptor(
                                                                                         "mule", new HashMap<>()));

    //Class loader model
    serverPluginModelBuilder.withClassLoaderModelDescriptorLoader(new MuleArtifactLoaderDescriptor(
                                                                                                   "mule",
                                                                                                   Collections.emptyMap()));

    //Requirements
    serverPluginModelBuilder.setMinMuleVersion(MULE_VERSION)
        .setRequiredProduct(Product.MULE_EE);

    // The built model carries the name, plugin class name, loader descriptors and requirements
    // that are serialized below.
    MuleServerPluginModel serverPluginModel = serverPluginModelBuilder.build();

    MuleServerPluginModelJsonSerializer serializer = new MuleServerPluginModelJsonSerializer();
    // The serializer produces the JSON form of the model, which is the input the factory is
    // expected to parse.
    String serializedModel = serializer.serialize(serverPluginModel);

    // The file is placed at the standard descriptor location under the plugin folder, and mkdirs
    // creates any parent folders that the location names.
    File file = new File(pluginFolder, ArtifactDescriptor.MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), serializedModel);

    ServerPluginDescriptor descriptor = factory.create(pluginFolder, Optional.empty());
    assertThat(descriptor.getName(), equalTo(PLUGIN_NAME));
    assertThat(descriptor.getClassName(), equalTo(SimpleMulePlugin.class.getName()));
    // The descriptor's root folder must be the folder passed to create.
    assertThat(descriptor.getRootFolder(), equalTo(pluginFolder));
  }

  @Test
  void createsDescriptorFromBuiltFile() throws Exception {
    // The builder writes pluginClassName, plugin.enabled, the extra "color" entry and a name equal
    // to the folder name.
    new PluginDescriptorFileBuilder(pluginFolder).forClass(SimpleMulePlugin.class.getName()).enabled(true)
        .withProperty("color", "blue").build();

    ServerPluginDescriptor descriptor = factory.create(pluginFolder, Optional.empty());
    // The builder takes the name from the folder, so the expected name is the temporary
    // directory's name, not a constant.
    assertThat(descriptor.getName(), equalTo(pluginFolder.getName()));
    assertThat(descriptor.getClassName(), equalTo(SimpleMulePlugin.class.getName()));
  }

}
