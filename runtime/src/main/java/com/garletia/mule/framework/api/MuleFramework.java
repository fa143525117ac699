package com.garletia.mule.framework.api;

import com.garletia.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;
import com.garletia.mule.framework.api.builder.FrameworkApplicationConfigurer;
import com.garletia.mule.framework.api.builder.FrameworkDomainConfigurer;
import com.garletia.mule.framework.api.builder.FrameworkRefreshConfigurer;
import com.garletia.mule.framework.api.builder.MuleVersionConfigurer;
import com.garletia.mule.framework.api.connectivity.OCSConfigurer;
import com.garletia.mule.framework.api.dependency.DependencyResolver;
import com.garletia.mule.framework.api.dsl.xml.XmlDslInfo;
import com.garletia.mule.framework.api.exception.FrameworkBuildException;
import com.garletia.mule.framework.api.execution.MuleExecutionFramework;
import com.garletia.mule.framework.api.extension.config.ConfigurationHandler;
import com.garletia.mule.framework.api.extension.config.fluent.ConfigurationCreationCommand;
import com.garletia.mule.framework.api.tooling.MuleToolingFramework;
import com.garletia.mule.framework.api.tooling.type.resolution.MetadataStorage;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.maven.client.api.model.MavenConfiguration;
import org.mule.runtime.api.artifact.ArtifactCoordinates;
import org.mule.runtime.api.el.BindingContext;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.extension.api.dsl.syntax.resolver.DslSyntaxResolver;

/**
 * Represents a framework that includes all the required services in order to create {@link ExtensionModel}
 * for both Mule and each extension included in the classpath. This provides also services to generate and modify AST
 */
@Experimental
@NoImplement
public interface MuleFramework extends AutoCloseable {

  /**
   * Key to leave the services alive after the last framework is closed.
   */
  String KEEP_SERVICES_ALIVE_AFTER_LAST_FRAMEWORK_CLOSED = "mule.framework.keepServicesAliveAfterLastFrameworkClosed";

  /**
   * Parameter key for resolving the minimum Mule version during extension discovery.
   */
  String PARAM_KEY_EXTENSION_DISCOVERY_RESOLVE_MIN_MULE_VERSION = "extensionDiscoveryRequest.resolveMinMuleVersion";

  /**
   * Creates a {@link Builder}
   *
   * @return the newly created {@link Builder}
   */
  static Builder builder() {
    // Every builder is obtained through the default factory, so the implementation is chosen by
    // whichever AbstractMuleFrameworkBuilderFactory the factory lookup resolves, not by this
    // interface.
    return AbstractMuleFrameworkBuilderFactory.getDefaultFactory().create();
  }

  /**
   * Creates a {@link Builder}
   *
   * @param parentClassLoader       the {@link ClassLoader} to be used as the parent classLoader while getting plugins
   * @param moduleRepositoryContent a stream of a jar that contain the content of the module repository
   * @return the newly created {@link Builder}
   */
  static Builder builder(ClassLoader parentClassLoader, InputStream moduleRepositoryContent) {
    // The module repository stream is handed to the factory as it is; it is expected to be the
    // content of a jar, and the parent class loader is used while plugins are loaded.
    return AbstractMuleFrameworkBuilderFactory.getDefaultFactory().create(parentClassLoader, moduleRepositoryContent);
  }

  /**
   * Creates a {@link Builder} for a specific Mule version.
   *
   * @param muleVersionConfigurerConsumer a function that selects a specific Mule version, and optionally configure additional
   *        parameters
   *
   * @return the newly created {@link Builder}
   */
  static Builder builder(Consumer<MuleVersionConfigurer> muleVersionConfigurerConsumer) {
    // This goes through a version-specific factory, which may differ from the one that the
    // no-argument builder method uses.
    return AbstractMuleFrameworkBuilderFactory.getDefaultFactory(muleVersionConfigurerConsumer).create();
  }

  /**
   * Creates a {@link Builder} for a specific Mule version.
   *
   * @param muleVersionConfigurerConsumer a function that selects a specific Mule version, and optionally configure additional
   *        parameters
   * @param frameworkImplDepsBundleDir    The directory where bundle dependencies are located for the given mule version
   * @return the newly created {@link Builder}
   */
  static Builder builder(Consumer<MuleVersionConfigurer> muleVersionConfigurerConsumer, Path frameworkImplDepsBundleDir) {
    // The bundle directory must hold the dependencies for the version picked by the consumer,
    // because the factory is resolved for that version and this directory.
    return AbstractMuleFrameworkBuilderFactory.getDefaultFactory(muleVersionConfigurerConsumer, frameworkImplDepsBundleDir)
        .create();
  }

  /**
   * Specifies whether to keep the framework services alive after the last {@code MuleFramework} is closed.
   *
   * @param keepServicesAlive a boolean indicating whether to keep services alive.
   */
  static void keepServicesAliveAfterLastFrameworkClosed(final boolean keepServicesAlive) {
    // This changes only the default factory. Frameworks built through a version-specific factory
    // keep their own setting, which the overload taking a MuleVersion controls.
    AbstractMuleFrameworkBuilderFactory.getDefaultFactory().keepServicesAliveAfterLastFrameworkClosed(keepServicesAlive);
  }

  /**
   * Specifies whether to keep the framework services alive after the last {@code MuleFramework} of a given version is closed.
   *
   * @param keepServicesAlive a boolean indicating whether to keep services alive for the given version.
   */
  static void keepServicesAliveAfterLastFrameworkClosed(final boolean keepServicesAlive, final MuleVersion muleVersion) {
    // existingFactoryFor only looks up a factory that already exists. A version that has never
    // been used to build a framework has no factory yet, so this method throws instead of creating
    // one.
    final Optional<AbstractMuleFrameworkBuilderFactory> factory = AbstractMuleFrameworkBuilderFactory.existingFactoryFor(muleVersion);
    if (factory.isPresent()) {
      factory.get().keepServicesAliveAfterLastFrameworkClosed(keepServicesAlive);
    } else {
      // The exception is unchecked, so callers that configure a version before building with it
      // must handle it themselves.
      throw new RuntimeException("No Mule Framework builder factory found for version " + muleVersion);
    }
  }

  /**
   * Specifies whether the framework implementation should reuse the generated module repository in future executions.
   *
   * @param reuseGeneratedModuleRepository a boolean indicating whether to reuse the generated module repository.
   */
  static void reuseGeneratedModuleRepository(final boolean reuseGeneratedModuleRepository) {
    // Only the default factory is affected. No overload here takes a version.
    AbstractMuleFrameworkBuilderFactory.getDefaultFactory()
        .reuseGeneratedModuleRepository(reuseGeneratedModuleRepository);
  }

  /**
   * Disposes framework internal services and resources.
   *
   * Framework instances that have not been closed and utilize these resources should be closed before invoking this method.
   */
  static void disposeServices() {
    // Only the default factory's services are released. Frameworks from version-specific factories
    // are untouched, and any open framework still using these services should be closed first.
    AbstractMuleFrameworkBuilderFactory.getDefaultFactory().disposeServices();
  }

  /**
   * Disposes framework internal services and resources.
   *
   * Framework instances that have not been closed and utilize these resources should be closed before invoking this method.
   */
  static void disposeServices(final MuleVersion muleVersion) {
    // As with keepServicesAliveAfterLastFrameworkClosed, disposal needs a factory that already
    // exists for the version and throws when there is none.
    final Optional<AbstractMuleFrameworkBuilderFactory> factory = AbstractMuleFrameworkBuilderFactory.existingFactoryFor(muleVersion);
    if (factory.isPresent()) {
      factory.get().disposeServices();
    } else {
      throw new RuntimeException("No Mule Framework builder factory found for version " + muleVersion);
    }
  }

  /**
   * Configures the framework to disable certain runtime instrumentations and preloading that are not needed for static analysis.
   *
   * <p>This sets specific system properties to:
   * <ul>
   *   <li>Bypass Spring cache instrumentation</li>
   *   <li>Disable native library dependency preloading</li>
   * </ul>
   * </p>
   */
  static void configureForStaticAnalysisBom() {
    // For static analysis, skip Spring cache instrumentation
    System.setProperty("mule.spring.cache.instrumentation.skip", "true");

    // preload is not needed for static analysis
    System.setProperty("mule.native.library.dependencies.preload", "false");
  }

  /**
   * Given an extension name returns its {@link ExtensionModel}.
   *
   * @param extensionName the name of extension which extension model is being searched for.
   * @return a {@link Optional<ExtensionModel>} with the found model or absent
   */
  Optional<ExtensionModel> getExtensionModel(String extensionName);

  /**
   * Given an extension artifact id returns its {@link ExtensionModel}.
   *
   * @param extensionArtifactId the artifact id of extension which extension model is being searched for.
   * @return a {@link Optional<ExtensionModel>} with the found model or absent
   */
  Optional<ExtensionModel> getExtensionModel(ArtifactCoordinates extensionArtifactId);


  /**
   * @return a {@link Set} of all models for extensions currently deployed in the Mule Framework.
   */
  Set<ExtensionModel> getExtensionModels();

  /**
   * @return a representation of the project being deployed if available. Empty otherwise
   */
  Optional<DeployableProjectModel> getDeployableProjectModel();

  /**
   * @return the {@link ArtifactAst} as being explored by the {@link MuleFramework} if present. Empty otherwise
   */
  Optional<ArtifactAst> getArtifactAst();


  /**
   * @return a {@link Stream} of all configs AST present in the {@link ArtifactAst}
   */
  Stream<ComponentAst> getConfigsAst();

  /**
   * Created a configuration for the extension and evaluate to validate all parameters and access the SDK configuration object
   * from {@link ConfigurationHandler#getObject()}
   *
   * @param extensionName     the name of the extension that will be used to create the configuration
   * @param configName        the name of the configuration to create
   * @param configurerCommand command to configure the configuration properties
   * @return a configuration handler for the created configuration
   */

  ConfigurationHandler createExtensionConfiguration(String extensionName,
                                                    String configName,
                                                    Consumer<ConfigurationCreationCommand> configurerCommand);


  /**
   * Will provide the {@link DslSyntaxResolver} for the given extension.
   *
   * @param extension the extension for which resolver is required.
   * @return a {@link DslSyntaxResolver} with the found model or absent
   */
  DslSyntaxResolver getDslSyntaxResolver(ExtensionModel extension);

  /**
   * @return a {@link XmlDslInfo} category that exposes utilities to work with the XML DSL
   */
  XmlDslInfo getXmlDslInfo();

  /**
   * @return a {@link MuleToolingFramework} category that exposes utilities for tooling only
   */
  MuleToolingFramework getToolingFramework();

  /**
   * @return a {@link MuleExecutionFramework} category that exposes utilities for execution only
   */
  MuleExecutionFramework getExecutionFramework();

  /**
   * Runs the given callable inside the framework's execution classloader.
   *
   * @param callable the code to execute
   * @param <T>      the return type
   * @return the result of the execution
   * @throws Exception if execution fails
   */
  <T> T onExecutionClassLoader(Callable<T> callable) throws Exception;

  /**
   * Runs the given runnable inside the framework's execution classloader.
   *
   * @param runnable the code to execute
   */
  void onExecutionClassLoader(Runnable runnable);

  /**
   * Evaluates the given expression using the provided binding context.
   *
   * @param expression     the expression to evaluate
   * @param bindingContext the binding context
   * @return the typed result of evaluation
   */
  TypedValue evaluateExpression(String expression, BindingContext bindingContext);

  /**
   * Returns the expression language manager used by this framework.
   *
   * @return the expression manager
   */
  ExpressionLanguage getExpressionManager();

  /**
   * Closed the {@link MuleFramework}, releasing used resources
   *
   * @throws Exception if resources fails to be released
   */
  @Override
  void close() throws Exception;


  /**
   * Enum with all supported usages modes for {@link MuleFramework}
   */
  enum UsageMode {
    /**
     * To generate the {@link ExtensionModel} from the classpath to {@link MuleFramework}.
     */
    EXTENSION_MODELS,
    /**
     * To generate the {@link ExtensionModel} and {@link ArtifactAst} from the classpath to {@link MuleFramework}.
     */
    ARTIFACT_AST,
    /**
     * To get services usefull for tooling
     */
    TOOLING,
    /**
     * To get full services required to execute artifacts
     */
    EXECUTABLE

  }

  /**
   * Builder for creating {@link MuleFramework} with selected properties
   */
  @Experimental
  @NoImplement
  interface Builder {

    /**
     * Generates one {@link MuleFramework} giving as input the folder where the project is located.
     *
     * @param projectFolder the location of the folder that contains the project to load in {@link MuleFramework}. It can be the one with
     *        all the content and source for the project
     * @return the builder
     * @throws IllegalStateException if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one project folder is given
     */
    Builder fromApplicationProject(Path projectFolder)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input the folder where the project is located.
     *
     * @param projectFolder   the location of the folder that contains the project to load in {@link MuleFramework}.
     *                        It can be the one with all the content and source for the project
     * @param configurerBlock an opaque object to provide additional configuration to the {@link FrameworkApplicationConfigurer}
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one project folder is given
     */
    Builder fromApplicationProject(Path projectFolder, Consumer<FrameworkApplicationConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged project.
     *
     * @param packagedProjectPath the location of the packaged project
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedApplication(Path packagedProjectPath)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged project.
     *
     * @param packagedProjectPath the location of the packaged project
     * @param configurerBlock     an opaque object to provide additional configuration to the {@link FrameworkApplicationConfigurer}
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedApplication(Path packagedProjectPath,
                                    Consumer<FrameworkApplicationConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged project.
     *
     * @param packagedProjectPath the location of the packaged project
     * @param exploded            indicates if the packaged project being used was already exploded before reaching the builder or
     *                            not. If the artifact is exploded it will not be deleted. If its not exploded and this flag is set to true,
     *                            the explosion of the artifact will be store on disk and should be deleted by the invoker
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedApplication(Path packagedProjectPath, boolean exploded)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged project.
     *
     * @param packagedProjectPath the location of the packaged project
     * @param configurerBlock     an opaque object to provide additional configuration to the {@link FrameworkApplicationConfigurer}
     * @param exploded            indicates if the packaged project being used was already exploded before reaching the builder or
     *                            not. If the artifact is exploded it will not be deleted. If its not exploded and this flag is set to true,
     *                            the explosion of the artifact will be store on disk and should be deleted by the invoker
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedApplication(Path packagedProjectPath, Consumer<FrameworkApplicationConfigurer> configurerBlock,
                                    boolean exploded) throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input the folder where the project is located.
     *
     * @param projectFolder the location of the folder that contains the project to load in {@link MuleFramework}.
     *                      It can be the one with all the content and source for the project
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one project folder is given
     */
    Builder fromDomainProject(Path projectFolder)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input the folder where the domain project is located.
     *
     * @param domainProjectFolder the location of the folder that contains the domain project to load in {@link MuleFramework}.
     *                            It can be the one with all the content and source for the project.
     * @param configurerBlock     an opaque object to provide additional configuration to the {@link FrameworkDomainConfigurer}
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one projectFolder is given
     */
    Builder fromDomainProject(Path domainProjectFolder, Consumer<FrameworkDomainConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged domain.
     *
     * @param packagedProjectPath the location of the packaged project
     * @return the builder
     * @param configurerBlock an opaque object to provide additional configuration to the {@link FrameworkDomainConfigurer}
     */
    Builder fromPackagedDomain(Path packagedProjectPath, Consumer<FrameworkDomainConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged domain.
     *
     * @param packagedProjectPath the location of the packaged project
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedDomain(Path packagedProjectPath)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged domain.
     *
     * @param packagedProjectPath the location of the packaged project
     * @param exploded            indicates if the packaged project being used was already exploded before reaching the builder or
     *                            not. If the artifact is exploded it will not be deleted. If its not exploded and this flag is set to true,
     *                            the explosion of the artifact will be store on disk and should be deleted by the invoker
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedDomain(Path packagedProjectPath, boolean exploded)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} giving as input a path to a packaged project.
     *
     * @param packagedProjectPath the location of the packaged project
     * @param configurerBlock     an opaque object to provide additional configuration to the {@link FrameworkDomainConfigurer}
     * @param exploded            indicates if the packaged project being used was already exploded before reaching the builder or
     *                            not. If the artifact is exploded it will not be deleted. If its not exploded and this flag is set to true,
     *                            the explosion of the artifact will be store on disk and should be deleted by the invoker
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    Builder fromPackagedDomain(Path packagedProjectPath, Consumer<FrameworkDomainConfigurer> configurerBlock,
                               boolean exploded) throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} that has the plugin accessible but no default projects
     *
     * @param configurerBlock an opaque object to provide additional configuration to the {@link FrameworkApplicationConfigurer}
     * @return the builder
     * @throws IllegalStateException if the particular builder instance can not be used to create one {@link MuleFramework}
     */
    Builder fromPlugins(Consumer<FrameworkApplicationConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Generates one {@link MuleFramework} that has the plugin accessible but no default projects
     *
     * @param configurerBlock            an opaque object to provide additional configuration to the {@link FrameworkApplicationConfigurer}
     * @param frameworkImplDepsBundleDir The directory where bundle dependencies are located for the given mule version
     * @return the builder
     * @throws IllegalStateException if the particular builder instance can not be used to create one {@link MuleFramework}
     */
    Builder fromPlugins(Consumer<FrameworkApplicationConfigurer> configurerBlock, Path frameworkImplDepsBundleDir)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Create a builder utilizing a location to the DTO representations of an existing {@link MuleFramework}.
     *
     * @param baseFrameworkDtoLocation location to the DTO representations of an existing MuleFramework from which all values should be
     *        copied
     * @return the builder
     * @throws IllegalStateException if the particular builder instance can not be used to create one {@link MuleFramework}
     */
    Builder fromMuleFrameworkApplication(Path baseFrameworkDtoLocation)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Create a builder utilizing an existing {@link MuleFramework} instance. This allows for extensions to wrap an existing
     * Artifact AST without having to reload it into a new {@link MuleFramework}
     *
     * @param baseFramework   existing MuleFramework from which all values should be copied
     * @param configurerBlock an opaque object to provide additional configuration to the {@link FrameworkRefreshConfigurer}
     * @return the builder
     * @throws IllegalStateException    if the particular builder instance can not be used to create one {@link MuleFramework}
     * @throws IllegalArgumentException if the incorrect or invalid path for one packaged project is given
     */
    BaseMuleFrameworkBuilder fromBaseMuleFramework(MuleFramework baseFramework,
                                                   Consumer<FrameworkRefreshConfigurer> configurerBlock)
        throws IllegalStateException, IllegalArgumentException;

    /**
     * Includes the service {@link DependencyResolver} to be used. This is an optional part
     *
     * @param dependencyResolver the dependency resolver to be used
     * @return the builder
     */
    Builder withDependencyResolver(DependencyResolver dependencyResolver);


    /**
     * Configures the Maven configuration to be used. This is an optional part
     *
     * @param mavenConfiguration the Maven configuration to use
     * @return the builder
     */
    Builder withMavenConfiguration(MavenConfiguration mavenConfiguration);

    /**
     * Includes a {@link ServiceConfigurer} callback to configure the services to be used by the runtime.
     *
     * @param servicesConfigurer the services to be used on the allocation process
     * @return the builder
     */
    Builder withCustomServicesConfigurer(Consumer<ServiceConfigurer> servicesConfigurer);

    /**
     * Includes the service {@link MetadataStorage} to be used by the {@link MuleFramework}. This is used to delegate the
     * storage of the fetched properties to the consumer of this instance.
     *
     * @param metadataStorage the storage to be used
     * @return the builder
     */
    Builder withMetadataStorage(MetadataStorage metadataStorage);

    /**
     * Configuration for resolving dynamic data types of elements using DataSense.
     *
     * @param ocsConfigurer configuration for resolving dynamic data types of elements using DataSense.
     * @return the builder
     */
    Builder enableOCS(Consumer<OCSConfigurer> ocsConfigurer);

    /**
     * Configures the mode for the execution of the {@link MuleFramework}
     *
     * @param usageMode the mode for the execution
     * @return the builder
     */
    Builder usageMode(UsageMode usageMode);

    /**
     * Adds a parameter to be used by the {@link MuleFramework}
     *
     * @param name  of the parameter
     * @param value of the parameter
     * @return the builder
     */
    Builder addParameter(String name, Object value);

    /**
     * Add several parameters to be used by the {@link MuleFramework}
     *
     * @param parameters to be added
     * @return the builder
     */
    Builder addParameters(Map<String, Object> parameters);

    /**
     * Generates the {@link MuleFramework} based on the configured steps
     *
     * @return the {@link MuleFramework} after run all the configured steps
     * @throws FrameworkBuildException if 1 (one) error occurs during the {@link MuleFramework}
     */
    MuleFramework build() throws FrameworkBuildException;
  }

  /**
   * Builder returned by fromBaseMuleFramework. It offers only build and withMetadataStorage, so
   * the other Builder options cannot be applied when wrapping an existing framework.
   * withMetadataStorage returns a full Builder, not this type.
   */
  @Experimental
  @NoImplement
  interface BaseMuleFrameworkBuilder {

    /**
     * Generates the {@link MuleFramework} based on the configured steps
     *
     * @return the {@link MuleFramework} after run all the configured steps
     * @throws FrameworkBuildException if 1 (one) error occurs during the {@link MuleFramework}
     */
    MuleFramework build() throws FrameworkBuildException;


    /**
     * Includes the service {@link MetadataStorage} to be used by the {@link MuleFramework}. This is used to delegate the
     * storage of the fetched properties to the consumer of this instance.
     *
     * @param metadataStorage the storage to be used
     * @return the builder
     */
    Builder withMetadataStorage(MetadataStorage metadataStorage);
  }

}
