package com.garletia.mule.framework.api.builder;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertThrows;

import com.garletia.mule.framework.api.MuleFramework;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.NoSuchElementException;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.framework.impl.builder.DefaultMuleFrameworkBuilderFactory;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.jpms.api.JpmsUtils;
import org.mule.runtime.jpms.api.MultiLevelClassLoaderFactory;

/**
 * The builder factory finds the framework implementation through ServiceLoader: statically when the implementation
 * is on the class path, else in the class loader it builds from a runtime distribution and the implementation's
 * dependencies bundle. The dynamic cases run in a class loader of their own that doesn't see the test classes.
 */
public class MuleFrameworkBuilderFactoryTestCase {

  private static final String CONTAINER_VERSION = "4.9.0";
  /**
   * ServiceLoader looks up this path, named after the abstract factory class.
   */
  private static final String SERVICES_FILE =
      "META-INF/services/" + AbstractMuleFrameworkBuilderFactory.class.getName();

  @Rule
  public TemporaryFolder temp = new TemporaryFolder();

  // The factory sets system properties for the runtime it loads; other tests in this JVM don't get them.
  private final Properties systemProperties = (Properties) System.getProperties().clone();

  @After
  public void restoreSystemProperties() {
    // JUnit creates a new instance for each test, so every test starts from the properties copied
    // when its instance was made.
    System.setProperties(systemProperties);
  }

  @Test
  public void staticImplementationOnClassPathBuildsTheBuilder() {
    MuleFramework.Builder builder = MuleFramework.builder();

    assertThat(Proxy.isProxyClass(builder.getClass()), is(true));
    // With the implementation on the class path, even version 1.0.0 resolves to the default
    // factory.
    assertThat(AbstractMuleFrameworkBuilderFactory.existingFactoryFor(new MuleVersion("1.0.0")).get(),
               instanceOf(DefaultMuleFrameworkBuilderFactory.class));
  }

  @Test
  public void implementationInDependenciesBundleIsLoaded() throws Exception {
    Path bundle = temp.newFolder("bundle").toPath();
    // The bundle holds only the compiled factory class and the services file that names it;
    // everything else comes from the isolated class path.
    jar(bundle.resolve("mule-framework-impl.jar"), null,
        DefaultMuleFrameworkBuilderFactory.class.getName().replace('.', '/') + ".class", SERVICES_FILE);

    Object builder = buildInIsolation(CONTAINER_VERSION, bundle);

    assertThat(Proxy.isProxyClass(builder.getClass()), is(true));
    assertThat(builder.getClass().getClassLoader().getClass().getName(), is(URLClassLoader.class.getName()));
  }

  @Test
  public void noImplementationFailsOnTheEmptyServiceLoader() throws Exception {
    Path emptyBundle = temp.newFolder("empty-bundle").toPath();

    InvocationTargetException thrown =
        assertThrows(InvocationTargetException.class, () -> buildInIsolation(CONTAINER_VERSION, emptyBundle));

    // Reflection wraps what builder threw; the cause shows ServiceLoader found no implementation
    // in the empty bundle.
    assertThat(thrown.getCause(), instanceOf(NoSuchElementException.class));
  }

  @Test
  public void containerOlderThanRequestedIsRefused() throws Exception {
    Path emptyBundle = temp.newFolder("empty-bundle").toPath();

    InvocationTargetException thrown =
        assertThrows(InvocationTargetException.class, () -> buildInIsolation("4.10.0", emptyBundle));

    assertThat(thrown.getCause().getMessage(), containsString("does not match the expected version (4.10.0)"));
  }

  /**
   * Calls MuleFramework.builder(version from a distribution, bundle) in a class loader without the test classes.
   */
  private Object buildInIsolation(String requestedVersion, Path bundle) throws Exception {
    Path distribution = temp.newFolder().toPath();
    Files.createDirectories(distribution.resolve("lib/mule"));
    // The jar name and its Mule-Version manifest attribute both carry CONTAINER_VERSION, the
    // version the distribution reports.
    jar(distribution.resolve("lib/mule/mule-module-jpms-utils-" + CONTAINER_VERSION + ".jar"), CONTAINER_VERSION,
        JpmsUtils.class.getName().replace('.', '/') + ".class",
        MultiLevelClassLoaderFactory.class.getName().replace('.', '/') + ".class");

    // With the platform loader as parent, neither the application class path nor the test classes
    // are visible, and every Mule class is loaded again from these URLs.
    try (URLClassLoader isolated = new URLClassLoader(classPathWithoutTestClasses(), ClassLoader.getPlatformClassLoader())) {
      // Types are looked up by name in the isolated loader; the test's own copies are different
      // classes there and would not match the reflective calls.
      Class<?> configurer = isolated.loadClass(MuleVersionConfigurer.class.getName());
      Class<?> version = isolated.loadClass(MuleVersion.class.getName());
      // Checked reflective failures can't leave a Consumer, so they are rethrown unchecked.
      Consumer<Object> versionConfigurer = c -> {
        try {
          configurer.getMethod("withMuleVersion", version).invoke(c, version.getConstructor(String.class)
              .newInstance(requestedVersion));
          configurer.getMethod("offline").invoke(c);
          configurer.getMethod("fromMuleDistribution", Path.class).invoke(c, distribution);
        } catch (ReflectiveOperationException e) {
          throw new IllegalStateException(e);
        }
      };
      Method builder = isolated.loadClass(MuleFramework.class.getName()).getMethod("builder", Consumer.class, Path.class);
      return builder.invoke(null, versionConfigurer, bundle);
    }
  }

  private static URL[] classPathWithoutTestClasses() throws Exception {
    Path testClasses = Paths.get(MuleFrameworkBuilderFactoryTestCase.class.getProtectionDomain().getCodeSource()
        .getLocation().toURI());
    // Under Surefire the test class path is in surefire.test.class.path; otherwise java.class.path
    // is used. Empty entries are skipped.
    String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    return Arrays.stream(classPath.split(File.pathSeparator))
        .filter(entry -> !entry.isEmpty() && !Paths.get(entry).toAbsolutePath().equals(testClasses.toAbsolutePath()))
        .map(entry -> {
          try {
            return Paths.get(entry).toUri().toURL();
          } catch (IOException e) {
            throw new IllegalStateException(e);
          }
        }).toArray(URL[]::new);
  }

  /** Writes a jar of the given class path resources, with a manifest naming the Mule version when one is given. */
  private static void jar(Path jar, String muleVersion, String... resources) throws IOException {
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (muleVersion != null) {
      manifest.getMainAttributes().putValue("Mule-Version", muleVersion);
    }
    try (OutputStream out = Files.newOutputStream(jar); JarOutputStream jarOut = new JarOutputStream(out, manifest)) {
      for (String resource : resources) {
        jarOut.putNextEntry(new JarEntry(resource));
        if (resource.equals(SERVICES_FILE)) {
          // The services file lists the default factory, one class name per line.
          jarOut.write((DefaultMuleFrameworkBuilderFactory.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        } else {
          // Each resource must be on the test class path; a missing one gives a null stream and
          // the copy fails.
          try (InputStream in = MuleFrameworkBuilderFactoryTestCase.class.getClassLoader().getResourceAsStream(resource)) {
            in.transferTo(jarOut);
          }
        }
        jarOut.closeEntry();
      }
    }
  }
}
