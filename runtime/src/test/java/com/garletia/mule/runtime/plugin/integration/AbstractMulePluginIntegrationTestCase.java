/*
 * Compiles three small jars once per test class from Java sources on the test classpath and keeps
 * their paths in static fields, so subclasses can package them as server plugin libraries. The
 * jars are built in order because the third compiles against the first two. Every fake Mule server
 * these tests start gets the server plugin core extension on top of the default core extensions,
 * so zipped server plugins added to it are loaded when it starts.
 */
package com.garletia.mule.runtime.plugin.integration;

import com.garletia.mule.runtime.plugin.ServerPluginCoreExtension;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.List;

import org.junit.BeforeClass;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.deployment.impl.internal.builder.JarFileBuilder;
import org.mule.tck.util.CompilerUtils;
import org.mule.test.infrastructure.deployment.AbstractFakeMuleServerTestCase;

public class AbstractMulePluginIntegrationTestCase extends AbstractFakeMuleServerTestCase {

  protected static Path foo1_0JarFile;
  protected static Path dummyPlugin1_0JarFile;
  protected static Path dummyPlugin2_1_0JarFile;

  @BeforeClass
  public static void beforeClass() throws URISyntaxException, IOException {
    // The foo jar holds a single class compiled for Java 8 bytecode and has no dependencies of its
    // own.
    foo1_0JarFile = new JarFileBuilder("foo-1.0",
                                       new CompilerUtils.JarCompiler()
                                           .targetJavaVersion(8)
                                           .compiling(getResourceFile("foo/org/dep/Foo.java"))
                                           .compile("foo-1.0.jar"))
                                               .getArtifactFile();
    dummyPlugin1_0JarFile =
        new JarFileBuilder("dummyPlugin-1.0", new CompilerUtils.JarCompiler()
            .targetJavaVersion(8)
            .compiling(getResourceFile("dummy1/org/dummy/DummyAgentPlugin.java"))
            .compile("dummyPlugin-1.0.jar")).getArtifactFile();
    // These sources are compiled against the first plugin jar and the foo jar, so both fields
    // above must already be set when this runs.
    dummyPlugin2_1_0JarFile =
        new JarFileBuilder("dummyPlugin-1.0", new CompilerUtils.JarCompiler()
            .targetJavaVersion(8)
            .compiling(getResourceFile("dummy2/org/dummy/Bar.java"),
                       getResourceFile("dummy2/org/dummy/Dummy.java"),
                       getResourceFile("dummy2/org/dummy/DummyAgentPlugin2.java"),
                       getResourceFile("dummy2/org/dummy/DummyDeploymentListener.java"))
            .dependingOn(dummyPlugin1_0JarFile, foo1_0JarFile)
            .compile("dummyPlugin2-1.0.jar")).getArtifactFile();
  }

  /**
   * Turns a classpath resource into a file path; a resource that is not found makes getResource
   * return null, and the toURI call then throws a NullPointerException.
   */
  private static Path getResourceFile(String resource) throws URISyntaxException {
    return Path.of(AbstractMulePluginIntegrationTestCase.class.getClassLoader().getResource(resource).toURI());
  }

  @Override
  protected List<MuleCoreExtension> getCoreExtensions() {
    // The extension is appended to the list returned by the superclass, so that list must accept
    // additions.
    List<MuleCoreExtension> coreExtensions = super.getCoreExtensions();
    coreExtensions.add(new ServerPluginCoreExtension());
    return coreExtensions;
  }
}
