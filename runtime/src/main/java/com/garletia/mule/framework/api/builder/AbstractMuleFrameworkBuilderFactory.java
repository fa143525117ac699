package com.garletia.mule.framework.api.builder;

import com.garletia.mule.framework.api.MuleFramework;
import com.garletia.mule.framework.api.builder.util.FileUtils;
import com.garletia.mule.framework.api.dependency.DependencyResolutionException;
import com.garletia.mule.framework.api.dependency.DependencyResolver;
import com.garletia.mule.framework.builder.DefaultMuleVersionConfigurer;
import com.garletia.mule.framework.utils.JpmsUtils;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.function.Consumer;

import org.apache.commons.lang3.JavaVersion;
import org.apache.commons.lang3.SystemUtils;
import org.mule.api.annotation.NoExtend;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.util.Preconditions;
import org.mule.runtime.api.util.classloader.MuleImplementationLoaderUtils;
import org.mule.runtime.module.embedded.api.ContainerInformation;
import org.mule.runtime.module.embedded.api.Product;
import org.mule.runtime.module.embedded.api.dependencies.MuleDependenciesResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract definition of Mule Framework builder factories.
 * <p>
 * An entry point to obtain correctly versioned factories to create instances of {@link MuleFramework}
 */
@NoExtend
public abstract class AbstractMuleFrameworkBuilderFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(AbstractMuleFrameworkBuilderFactory.class);
  private static final String ARTIFACT_INFO_PROPERTIES = "framework-artifact-info.properties";
  private static final String DISABLE_FACTORIES_CACHE_PROPERTY = "mule.embedded.framework.disable.factories.cache";
  /**
   * The default version is read from the artifact info resource while the class initializes. If
   * the resource or its key is missing, the class fails to load.
   */
  private static final MuleVersion DEFAULT_MULE_VERSION = new MuleVersion(getDefaultMuleVersion());
  private static List<URL> muleFrameworkImplDependencies = null;
  private static AbstractMuleFrameworkBuilderFactory STATIC_FACTORY;
  private static final Map<MuleVersion, AbstractMuleFrameworkBuilderFactory> factoriesPerMuleVersion = new HashMap<>();

  private DependencyResolver dependencyResolver;
  private MuleVersion muleVersion;
  private List<URL> muleServices;

  static {
    if (isStaticFramework()) {
      try {
        STATIC_FACTORY = loadFactory(AbstractMuleFrameworkBuilderFactory.class.getClassLoader());
      } catch (Throwable t) {
        LOGGER.error("Error loading AbstractMuleFrameworkBuilderFactory implementation.", t);
        // The error is logged and then rethrown, so initialization of this class fails. Later uses
        // of the class then fail with NoClassDefFoundError.
        throw t;
      }
    } else {
      STATIC_FACTORY = null;
    }

    if (!loadedAsModule()) {
      // Not running as a named module, so the container must not be loaded in a JPMS module layer either
      System.setProperty("mule.classloader.container.jpmsModuleLayer", "false");
    }
  }

  private static String getMuleFrameworkImplVersion() {
    return getArtifactInfoProperty("artifact-version");
  }

  private static String getDefaultMuleVersion() {
    return getArtifactInfoProperty("default-mule-version");
  }

  private static String getArtifactInfoProperty(String key) {
    try {
      Properties artifactInfo = new Properties();
      artifactInfo.load(AbstractMuleFrameworkBuilderFactory.class.getClassLoader()
          .getResourceAsStream(ARTIFACT_INFO_PROPERTIES));
      return artifactInfo.getProperty(key);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private static boolean isStaticFramework() {
    try {
      AbstractMuleFrameworkBuilderFactory.class.getClassLoader()
          .loadClass("org.mule.framework.impl.builder.DefaultMuleFrameworkBuilderFactory");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

  /**
   * The reflective calls keep this class loadable by runtimes that have no Module API. A missing
   * method counts as not running in a named module.
   */
  private static boolean loadedAsModule() {
    if (!SystemUtils.isJavaVersionAtLeast(JavaVersion.JAVA_17)) {
      return false;
    } else {
      try {
        Object module = Class.class.getMethod("getModule").invoke(AbstractMuleFrameworkBuilderFactory.class);
        return (boolean) module.getClass().getMethod("isNamed").invoke(module);
      } catch (NoSuchMethodException e) {
        return false;
      } catch (InvocationTargetException | IllegalAccessException e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * Only the first provider found is used. An empty ServiceLoader makes next() throw
   * NoSuchElementException.
   */
  private static AbstractMuleFrameworkBuilderFactory loadFactory(ClassLoader classLoader) {
    AbstractMuleFrameworkBuilderFactory factory =
        ServiceLoader.load(AbstractMuleFrameworkBuilderFactory.class, classLoader).iterator().next();
    LOGGER.info("Loaded AbstractMuleFrameworkBuilderFactory implementation '{}' from classloader '{}'",
                factory.getClass().getName(),
                factory.getClass().getClassLoader());
    return factory;
  }

  /**
   * Creates an implementation of {@link AbstractMuleFrameworkBuilderFactory}. Depending on the environment it will either create a
   * new implementation or return a reference to an static one.
   * <p>
   * If a new implementation is created the Mule Runtime version is configured with the default version provided on the
   * {@code framework-artifact-info.properties} file this distribution.
   *
   * @return an implementation of {@link AbstractMuleFrameworkBuilderFactory} along with the default Mule Runtime version
   *         specified
   * @throws RuntimeException if the framework could not be created
   */
  public static AbstractMuleFrameworkBuilderFactory getDefaultFactory() {
    return getFactory((DefaultMuleVersionConfigurer) new DefaultMuleVersionConfigurer().withMuleVersion(DEFAULT_MULE_VERSION));
  }

  /**
   * Creates an implementation of {@link AbstractMuleFrameworkBuilderFactory}. Depending on the environment it will either create a
   * new implementation or return a reference to an static one.
   * <p>
   * If a new implementation is created then it is configured using the provided configurer. If any configuration option is not
   * provided the default from the {@code framework-artifact-info.properties} file included on this distribution will be used.
   *
   * @param muleVersionConfigurerConsumer a {@code Consumer} of an implementation of {@link MuleVersionConfigurer}. Mandatory
   *                                      configurer where the Mule Runtime to be used is configured, {@link MuleVersionConfigurer}.
   * @return an implementation of {@link AbstractMuleFrameworkBuilderFactory} according to the configuration provided
   * @throws RuntimeException if the framework could not be created or the provided configuration is not valid
   */
  public static AbstractMuleFrameworkBuilderFactory getDefaultFactory(Consumer<MuleVersionConfigurer> muleVersionConfigurerConsumer) {
    return getDefaultFactory(muleVersionConfigurerConsumer, null);
  }

  /**
   * Creates an implementation of {@link AbstractMuleFrameworkBuilderFactory}. Depending on the environment it will either create a
   * new implementation or return a reference to an static one.
   * <p>
   * If a new implementation is created then it is configured using the provided configurer. If any configuration option is not
   * provided the default from the {@code framework-artifact-info.properties} file included on this distribution will be used.
   *
   * @param muleVersionConfigurerConsumer a {@code Consumer} of an implementation of {@link MuleVersionConfigurer}. Mandatory
   *                                      configurer where the Mule Runtime to be used is configured, {@link MuleVersionConfigurer}.
   * @param frameworkImplDepsBundleDir    a {@code Path} to a directory using which the Mule artifact framework implementation
   *                                      dependencies can be resolved
   * @return an implementation of {@link AbstractMuleFrameworkBuilderFactory} according to the configuration provided
   * @throws RuntimeException if the framework could not be created or the provided configuration is not valid
   */
  public static AbstractMuleFrameworkBuilderFactory getDefaultFactory(Consumer<MuleVersionConfigurer> muleVersionConfigurerConsumer,
                                                                      Path frameworkImplDepsBundleDir) {
    // Building a versioned factory is refused once a static implementation is present, because
    // this call cannot choose a version in that case.
    Preconditions.checkState(STATIC_FACTORY == null,
                             "Mule Framework implementation already present");
    DefaultMuleVersionConfigurer muleVersionConfigurer = new DefaultMuleVersionConfigurer();
    muleVersionConfigurerConsumer.accept(muleVersionConfigurer);
    muleVersionConfigurer.validate();

    return getFactory(muleVersionConfigurer, frameworkImplDepsBundleDir);
  }

  /**
   * Returns an existing {@link AbstractMuleFrameworkBuilderFactory} for the specified {@link MuleVersion}.
   *
   * @param muleVersion the target {@link MuleVersion}
   * @return an existing {@link AbstractMuleFrameworkBuilderFactory} for the specified {@link MuleVersion}, or
   *         {@link Optional#empty()} if none is available
   */
  public static Optional<AbstractMuleFrameworkBuilderFactory> existingFactoryFor(MuleVersion muleVersion) {
    if (STATIC_FACTORY != null) {
      return Optional.of(STATIC_FACTORY);
    }
    return Optional.ofNullable(factoriesPerMuleVersion.get(muleVersion));
  }

  private static AbstractMuleFrameworkBuilderFactory getFactory(DefaultMuleVersionConfigurer muleVersionConfigurer) {
    return getFactory(muleVersionConfigurer, null);
  }

  /**
   * Order matters here: a static factory always wins, then the per-version cache, and only then a
   * new container class loader is built. The cache key is the requested version, while the factory
   * is stamped with the version actually found in the container.
   */
  private static AbstractMuleFrameworkBuilderFactory getFactory(DefaultMuleVersionConfigurer muleVersionConfigurer,
                                                                Path frameworkImplDepsBundleDir) {
    if (STATIC_FACTORY != null) {
      return STATIC_FACTORY;
    }
    LOGGER.info("Building factory for Mule Runtime version {}", muleVersionConfigurer.getMuleVersion());
    if (muleVersionConfigurer.getMuleDistribution() != null) {
      LOGGER.info("Building from Mule Runtime distribution in '{}'", muleVersionConfigurer.getMuleDistribution());
    } else {
      LOGGER.info("No Mule Runtime distribution provided");
    }
    // The lookup is skipped when the cache is disabled, and a new class loader is then built on
    // every call.
    AbstractMuleFrameworkBuilderFactory factory =
        isCacheFactories() ? factoriesPerMuleVersion.get(muleVersionConfigurer.getMuleVersion()) : null;
    if (factory != null) {
      LOGGER.info("Using cached factory");
      return factory;
    }

    MuleVersion muleVersion = muleVersionConfigurer.getMuleVersion();
    DependencyResolver frameworkDependencyResolver =
        muleVersionConfigurer.getDependencyResolver() != null ? muleVersionConfigurer.getDependencyResolver()
            : DependencyResolver.defaultDependencyResolver(muleVersionConfigurer.isOffline());
    org.mule.runtime.module.embedded.api.dependencies.DependencyResolver embeddedDependencyResolver =
        new ProxyDependencyResolver(frameworkDependencyResolver);

    MuleDependenciesResolver muleDependenciesResolver =
        MuleDependenciesResolver.getMuleDependenciesResolver(Product.MULE_EE,
                                                             muleVersion.toString(),
                                                             Collections.emptyList(),
                                                             embeddedDependencyResolver,
                                                             muleVersionConfigurer.getMuleDistribution(),
                                                             false);
    ClassLoader frameworkImplClassLoader =
        createFrameworkImplClassLoader(muleDependenciesResolver, frameworkDependencyResolver, frameworkImplDepsBundleDir);

    ContainerInformation containerInformation = ContainerInformation.fromContainerClassLoader(frameworkImplClassLoader);
    MuleVersion actualVersion = new MuleVersion(containerInformation.getMuleContainerVersion());
    validateVersion(muleVersion, actualVersion, containerInformation);

    factory = loadFactory(frameworkImplClassLoader);
    factory.setMuleVersion(actualVersion);
    factory.setMuleServices(muleDependenciesResolver.resolveMuleServices());
    // A caller-supplied resolver is kept on the factory and stays the caller's to dispose. The
    // default resolver was created here, so it is disposed here, once it is no longer needed for
    // resolution.
    if (muleVersionConfigurer.getDependencyResolver() != null) {
      factory.setDependencyResolver(muleVersionConfigurer.getDependencyResolver());
    } else {
      frameworkDependencyResolver.dispose();
    }
    if (isCacheFactories()) {
      factoriesPerMuleVersion.put(muleVersionConfigurer.getMuleVersion(), factory);
    }

    // These properties are set only after a dynamic factory is built, so that implementation
    // lookups run against the new class loader. Setting them before the loader exists would make
    // forceLookup resolve against the old one.
    System.setProperty("mule.resolve.mule.implementations.loader.dynamically", "true");
    MuleImplementationLoaderUtils.forceLookup();
    System.setProperty("mule.server.action.repetition.allowed", "true");
    return factory;
  }

  private static void validateVersion(MuleVersion muleVersion, MuleVersion actualVersion,
                                      ContainerInformation containerInformation) {
    // The check compares base versions only, so the container may be newer than requested but
    // never older. For example, asking for 4.4.0 and finding 4.6.0 only logs a message, while
    // finding 4.3.0 throws.
    if (!actualVersion.sameBaseVersion(muleVersion)) {
      if (!actualVersion.atLeastBase(muleVersion)) {
        throw new RuntimeException("The actual version to be used ("
            + actualVersion
            + ") does not match the expected version ("
            + muleVersion
            + "). Expected minor version must at most match the actual minor version.");
      } else {
        LOGGER.info("Expected version {} but found {}", muleVersion, actualVersion);
      }
    }
    if (!containerInformation.isCurrentJvmVersionSupported()) {
      throw new RuntimeException("Version " + actualVersion + " doesn't support JVM version " + System.getProperty("java.version"));
    }
  }

  /**
   * The cache is on by default. Setting the system property to "true" turns it off.
   */
  private static boolean isCacheFactories() {
    return !Boolean.getBoolean(DISABLE_FACTORIES_CACHE_PROPERTY);
  }

  private static ClassLoader createFrameworkImplClassLoader(MuleDependenciesResolver muleDependenciesResolver,
                                                            DependencyResolver dependencyResolver,
                                                            Path frameworkImplDepsBundleDir) {
    List<URL> optUrls = muleDependenciesResolver.resolveOptLibs();
    List<URL> muleUrls = muleDependenciesResolver.resolveMuleLibs();
    // The framework dependencies come before the Mule libraries, so their classes are found first
    // in the combined class loader.
    List<URL> embeddedUrls = new ArrayList<>(getMuleFrameworkImplDependencies(dependencyResolver, frameworkImplDepsBundleDir));
    embeddedUrls.addAll(muleUrls);
    return createModuleLayerClassLoader(optUrls.toArray(new URL[optUrls.size()]), embeddedUrls.toArray(new URL[embeddedUrls.size()]),
                                        AbstractMuleFrameworkBuilderFactory.class.getClassLoader());
  }

  /**
   * Up to Java 11, the opt libraries form a parent loader under the Mule libraries. On newer JVMs,
   * JpmsUtils is called by reflection through its own loader, because its classes only exist
   * inside the Mule libraries.
   */
  private static ClassLoader createModuleLayerClassLoader(URL[] optUrls, URL[] muleUrls, ClassLoader parentClassLoader) {
    if (SystemUtils.isJavaVersionAtMost(JavaVersion.JAVA_11)) {
      return new URLClassLoader(muleUrls, new URLClassLoader(optUrls, parentClassLoader));
    } else {
      ClassLoader jpmsUtilsClassLoader = getJpmsUtilsClassLoader(muleUrls);
      try {
        Class<?> multiLevelClassLoaderFactoryClass =
            jpmsUtilsClassLoader.loadClass("org.mule.runtime.jpms.api.MultiLevelClassLoaderFactory");
        Object multiLevelClassLoaderFactoryImpl =
            multiLevelClassLoaderFactoryClass.getField("MULTI_LEVEL_URL_CLASSLOADER_FACTORY").get(null);

        List<Class<?>> parameterTypes =
            Arrays.asList(URL[].class, URL[].class, multiLevelClassLoaderFactoryClass, ClassLoader.class);
        List<Object> parameters = Arrays.asList(optUrls, muleUrls, multiLevelClassLoaderFactoryImpl, parentClassLoader);
        Method createModuleLayerClassLoaderMethod =
            jpmsUtilsClassLoader.loadClass("org.mule.runtime.jpms.api.JpmsUtils").getMethod("createModuleLayerClassLoader",
                                                                                            parameterTypes
                                                                                                .toArray(new Class<?>[parameterTypes
                                                                                                    .size()]));
        return (ClassLoader) createModuleLayerClassLoaderMethod.invoke(null, parameters.toArray());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }
  }

  /**
   * The library is matched by a substring of its URL, and the first match wins.
   */
  private static ClassLoader getJpmsUtilsClassLoader(URL[] muleLibs) {
    String jpmsUtilsLibName = "mule-module-jpms-utils";
    URL jpmsUtilsLib = Arrays.stream(muleLibs)
            .filter(url -> url.toExternalForm().contains(jpmsUtilsLibName))
            .findFirst().orElse(null);
    if (jpmsUtilsLib == null) {
      throw new RuntimeException("Could not find '" + jpmsUtilsLibName + "' among mule libs");
    } else {
      return JpmsUtils.createJpmsUtilsClassLoader(jpmsUtilsLib);
    }
  }

  private void setDependencyResolver(DependencyResolver dependencyResolver) {
    this.dependencyResolver = dependencyResolver;
  }

  protected DependencyResolver getDependencyResolver() {
    return dependencyResolver;
  }

  private void setMuleVersion(MuleVersion muleVersion) {
    this.muleVersion = muleVersion;
  }

  private void setMuleServices(List<URL> muleServices) {
    this.muleServices = muleServices;
  }

  protected MuleVersion getMuleVersion() {
    return muleVersion;
  }

  protected List<URL> getMuleServices() {
    return muleServices;
  }

  private static List<URL> getMuleFrameworkImplDependencies(DependencyResolver dependencyResolver,
                                                            Path frameworkImplDepsBundleDir) {
    // The dependencies are resolved once per JVM and reused for every later factory, even one
    // built for another Mule version. A bundle directory passed on a later call is ignored once
    // the list has been filled.
    if (muleFrameworkImplDependencies == null) {
      if (frameworkImplDepsBundleDir == null) {
        muleFrameworkImplDependencies = Collections.unmodifiableList(getMuleFrameworkImplDependencies(dependencyResolver));
      } else {
        muleFrameworkImplDependencies = Collections.unmodifiableList(getMuleFrameworkImplDependencies(frameworkImplDepsBundleDir));
      }
    }
    return muleFrameworkImplDependencies;
  }

  private static List<URL> getMuleFrameworkImplDependencies(DependencyResolver dependencyResolver) {
    final org.mule.maven.pom.parser.api.model.BundleDescriptor muleFrameworkImplDependenciesDescriptor =
        new org.mule.maven.pom.parser.api.model.BundleDescriptor.Builder()
            .setGroupId("com.garletia.mule.framework")
            .setArtifactId("mule-framework")
            .setVersion(getMuleFrameworkImplVersion())
            .setClassifier("dependencies")
            .setType("zip")
            .build();
    final BundleDependency muleFrameworkImplDependenciesBundleDependency;
    try {
      muleFrameworkImplDependenciesBundleDependency =
          dependencyResolver.resolveArtifact(muleFrameworkImplDependenciesDescriptor);
    } catch (DependencyResolutionException e) {
      throw new RuntimeException(e);
    }
    return FileUtils.getDependenciesFromZip(Paths.get(muleFrameworkImplDependenciesBundleDependency.getBundleUri()),
                                            AbstractMuleFrameworkBuilderFactory::shouldKeepXmlApis);
  }

  private static List<URL> getMuleFrameworkImplDependencies(Path frameworkImplDepsBundleDir) {
    return FileUtils.getDependenciesFromPath(frameworkImplDepsBundleDir, AbstractMuleFrameworkBuilderFactory::shouldKeepXmlApis);
  }

  /**
   * On Java 8 every jar is kept. On later JVMs, any jar whose path contains "xml-apis" is dropped
   * from the dependency list.
   */
  private static boolean shouldKeepXmlApis(Path jar) {
    if (SystemUtils.IS_JAVA_1_8) {
      return true;
    } else {
      return !jar.toString().contains("xml-apis");
    }
  }

  /**
   * Creates a new MuleFramework builder.
   * <p>
   * It is important to take into account that the returned {@link MuleFramework.Builder} instance MUST be used to create the
   * single Mule container to be used within the application. Mule framework doesn't allow the creation of multiple Mule
   * containers in a single application. If a second attempt to create a Mule framework for the application that was used to
   * create it before it will fail even if the created framework was diposed.
   *
   * @return a new {@link MuleFramework.Builder}. Non null result.
   */
  public abstract MuleFramework.Builder create();

  /**
   * Creates a new MuleFramework builder.
   * <p>
   * Users must use the {@code classLoader} as their contextClassLoader when using the APIs
   * returned by this implementation.
   * <p>
   * It is important to take into account that the returned {@link MuleFramework.Builder} instance MUST be used to create the
   * single Mule container to be used within the application. Mule framework doesn't allow the creation of multiple Mule
   * containers in a single application. If a second attempt to create a Mule framework for the application that was used to
   * create it before it will fail even if the created framework was diposed.
   *
   * @param classLoader the {@code ClassLoader} to use to resolve Mule internal classes
   * @param mavenConfigurationStream the {@code InputStream} of the configuration file of the Maven properties
   *                                 (ie.: maven-properties.json) to use while resolving properties in
   *                                 the applications that run on the created framework.
   *
   * @return a new {@link MuleFramework.Builder}. Non null result.
   */
  public abstract MuleFramework.Builder create(ClassLoader classLoader, InputStream mavenConfigurationStream);

  /**
   * Allow to keep the services created for the frameworks alive for the whole duration of the current JVM session. Can be called
   * at any time, but needs to disposed the services and recreate them as needed after it is set to true.
   *
   * @param keepServicesAlive if true the services won't be disposed, even if no more MuleFramework instances exists.
   */
  public abstract void keepServicesAliveAfterLastFrameworkClosed(boolean keepServicesAlive);

  /**
   * Refresh the repository for the di modules in order to avoid restarting the MuleFramework when a new application is to be
   * created which adds new di modules to the classpath
   *
   * @param shouldReuseGeneratedModuleRepository true if the generated module repository should be reused
   *                                             and not deleted after disposing the MuleFramework
   *                                             instance
   */
  public abstract void reuseGeneratedModuleRepository(boolean shouldReuseGeneratedModuleRepository);

  /**
   * Globally disposes all services used by any instance of the framework.
   * <p>
   * All framework instances must be fully detached before calling this method, which means that a :
   * <ul>
   * <li>The framework has previously been stopped and uninitialised using the
   * {@link MuleFramework#uninitialize()} method and none of its applications are running</li>
   * <li>Or no framework was built before</li>
   * </ul>
   */
  public abstract void disposeServices();

  private static class ProxyDependencyResolver implements org.mule.runtime.module.embedded.api.dependencies.DependencyResolver {

    private final DependencyResolver delegateDependencyResolver;

    public ProxyDependencyResolver(DependencyResolver dependencyResolver) {
      this.delegateDependencyResolver = dependencyResolver;
    }

    @Override
    public List<BundleDependency> resolveBundleDescriptorDependencies(BundleDescriptor descriptor) {
      try {
        return delegateDependencyResolver.resolveFor(descriptor).getTransitiveDependencies();
      } catch (DependencyResolutionException e) {
        throw new RuntimeException(e);
      }
    }

    @Override
    public BundleDependency resolveBundleDescriptor(BundleDescriptor descriptor) {
      // Only transitive resolution is delegated to the framework resolver. Resolving a single
      // descriptor is not supported here.
      throw new UnsupportedOperationException("Not implemented");
    }
  }
}
