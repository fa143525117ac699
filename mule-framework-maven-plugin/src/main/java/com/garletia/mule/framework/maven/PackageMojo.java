/*
 * Implements a "package" goal that writes a Mule framework application folder under the build
 * output directory. execute resolves the application's dependencies through the base class, then
 * packageApplication writes an application class-loader model listing only Mule plugins and their
 * configured extra libraries. It then copies every resolved artifact and its transitive
 * dependencies into a Maven-layout "repository" subfolder. Mule plugins, and artifacts matching a
 * configured additional dependency, also get their own class-loader model listing their flattened
 * transitive dependencies. The skip parameter stops the goal before any resolution or file
 * writing.
 */
package com.garletia.mule.framework.maven;

import com.garletia.mule.framework.maven.utils.MavenRepositoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugins.annotations.LifecyclePhase;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.mule.maven.pom.parser.api.model.BundleDependency;
import org.mule.maven.pom.parser.api.model.BundleDescriptor;
import org.mule.tools.api.classloader.ClassLoaderModelJsonSerializer;
import org.mule.tools.api.classloader.model.AppClassLoaderModel;
import org.mule.tools.api.classloader.model.Artifact;
import org.mule.tools.api.classloader.model.ArtifactCoordinates;
import org.mule.tools.api.classloader.model.ClassLoaderModel;

/**
 * This goal is responsible of:
 * <ol>
 * <li>Process the declared mule plugins in the pom.xml</li>
 * <li>Create the application's local repository with the resolved dependencies and their transitive dependencies</li>
 * <li>Create the application's classloader-model.json only with mule plugins as dependencies</li>
 * </ol>
 * 
 */
@Mojo(name = "package", defaultPhase = LifecyclePhase.COMPILE, requiresDependencyResolution = ResolutionScope.COMPILE)
public class PackageMojo extends AbstractFrameworkMojo {

  private static final String POM_FILE_NAME = "pom.xml";
  /**
   * Model format version written into both the application model and the per-artifact models.
   */
  private static final String CLASS_LOADER_MODEL_VERSION = "1.2.0";

  private @Parameter(property = "outputDirectory", defaultValue = "${project.build.directory}") File outputDirectory;
  /**
   * Resource paths copied into the application model; nothing is set when this is null or empty.
   */
  private @Parameter List<String> resources;
  private @Parameter(property = "prettyPrinting", defaultValue = "false") boolean prettyPrinting;
  private @Parameter(property = "skip", defaultValue = "false") boolean skip;
  /**
   * Lazily filled cache of the configured additional dependencies in the Dependency string form;
   * see getAdditionalPluginDependenciesRepresentation.
   */
  private Set<String> additionalPluginDependenciesRepresentation;

  /**
   * Default constructor. All the relevant maven components are injected, avoiding setter injection.
   * 
   * @param session the current {@link MavenSession}
   */
  @Inject
  public PackageMojo(MavenSession session) {
    super(session);
  }

  @Override
  public void execute() {
    if (skip) {
      getLog().info(SKIPPING_PLUGIN_EXECUTION_MESSAGE);
      return;
    }
    // For artifactId "demo" and the default output directory this gives
    // ${project.build.directory}/demo-mule-framework-application, which receives both the model
    // file and the repository folder.
    String muleFrameworkApplicationFileName =
        getSession().getCurrentProject().getArtifactId() + "-mule-framework-application";
    File muleFrameworkApplicationFile = new File(outputDirectory, muleFrameworkApplicationFileName);
    packageApplication(muleFrameworkApplicationFile, resolveApplicationFrameworkRelatedDependencies());
  }

  /**
   * Starts a walk that visits each dependency graph node once, keyed by getDependencyKey.
   */
  private void processDependencies(List<BundleDependency> dependencies, Consumer<BundleDependency> action) {
    Set<String> processed = new HashSet<>();
    processDependencies(dependencies, action, processed);
  }

  private void processDependencies(List<BundleDependency> dependencies, Consumer<BundleDependency> action,
                                   Set<String> processed) {
    // The key is recorded before descending into transitive dependencies, so a dependency reached
    // again through another path or a cycle is not processed a second time.
    dependencies.forEach(dependency -> {
      String dependencyKey = getDependencyKey(dependency);
      if (!processed.contains(dependencyKey)) {
        action.accept(dependency);
        processed.add(dependencyKey);
        processDependencies(dependency.getTransitiveDependencies(), action, processed);
      }
    });
  }

  /**
   * Key is group:artifact:version:classifier, with a trailing colon and an empty segment when
   * there is no classifier, e.g. org.foo:bar:1.0: ; two versions of one artifact are therefore
   * treated as distinct.
   */
  private String getDependencyKey(BundleDependency dependency) {
    return dependency.getDescriptor().getGroupId() + ":" + dependency.getDescriptor().getArtifactId() +
        ":" + dependency.getDescriptor().getVersion() + ":"
        + dependency.getDescriptor().getClassifier().orElse("");
  }

  private void packageApplication(final File outputDirectory, List<BundleDependency> resolvedApplicationDependencies) {
    generateApplicationClassLoaderModel(outputDirectory, resolvedApplicationDependencies);
    generateRepository(outputDirectory, resolvedApplicationDependencies);
  }

  private void generateApplicationClassLoaderModel(File outputDirectory,
                                                   List<BundleDependency> resolvedApplicationDependencies) {
    AppClassLoaderModel appClassLoaderModel =
        new AppClassLoaderModel(CLASS_LOADER_MODEL_VERSION, getProjectArtifactCoordinates());
    // Only bundles with the mule-plugin classifier go into the application's dependency list;
    // services and additional libraries are kept out of it.
    appClassLoaderModel.setDependencies(resolvedApplicationDependencies.stream()
        .filter(this::isMulePlugin)
        .map(this::toArtifact)
        .collect(Collectors.toList()));
    appClassLoaderModel
        .setAdditionalPluginDependencies(toPackagerPlugins(additionalPluginDependencies, resolveAdditionalDependencies()));
    if (resources != null && !resources.isEmpty()) {
      appClassLoaderModel.setResources(resources.toArray(new String[0]));
    }
    ClassLoaderModelJsonSerializer.serializeToFile(appClassLoaderModel, outputDirectory, prettyPrinting);
  }

  private List<org.mule.tools.api.classloader.model.Plugin> toPackagerPlugins(List<Plugin> plugins,
                                                                              List<BundleDependency> resolvedAdditionalPluginDependencies) {
    // With nothing configured the model gets an empty list instead of a null one.
    if (additionalPluginDependencies == null) {
      return Collections.emptyList();
    }
    return plugins
        .stream()
        .map(plugin -> {
          Set<String> additionalDependenciesRepresentation =
              plugin.getAdditionalDependencies().stream().map(this::getDependencyRepresentation).collect(Collectors.toSet());
          // A resolved dependency is assigned to a plugin when its representation starts with one
          // of that plugin's declared dependency strings, so a declaration without scope such as
          // g:a:jar:1.0 can match a resolved g:a:jar:1.0:compile when the version parts agree.
          return toPackagerPlugin(plugin, resolvedAdditionalPluginDependencies
              .stream()
              .filter(dependency -> additionalDependenciesRepresentation
                  .stream()
                  .anyMatch(additionalDependency -> getDependencyRepresentation(dependency).startsWith(additionalDependency)))
              .collect(Collectors.toList()));
        })
        .collect(Collectors.toList());
  }

  private org.mule.tools.api.classloader.model.Plugin toPackagerPlugin(Plugin plugin,
                                                                       List<BundleDependency> resolvedAdditinalPluginDependencies) {
    // Only group and artifact id are copied from the configured entry; the additional dependencies
    // come from the resolved list that was passed in.
    org.mule.tools.api.classloader.model.Plugin packagerPlugin = new org.mule.tools.api.classloader.model.Plugin();
    packagerPlugin.setGroupId(plugin.getGroupId());
    packagerPlugin.setArtifactId(plugin.getArtifactId());
    packagerPlugin.setAdditionalDependencies(toArtifacts(resolvedAdditinalPluginDependencies));
    return packagerPlugin;
  }

  private List<Artifact> toArtifacts(List<BundleDependency> additionalDependencies) {
    return additionalDependencies.stream().map(this::toArtifact).collect(Collectors.toList());
  }

  private ArtifactCoordinates getProjectArtifactCoordinates() {
    // The project is described with type "jar" and its packaging in the classifier position.
    return new ArtifactCoordinates(getSession().getCurrentProject().getGroupId(),
                                   getSession().getCurrentProject().getArtifactId(),
                                   getSession().getCurrentProject().getVersion(), "jar",
                                   getSession().getCurrentProject().getPackaging());
  }

  private void generateRepository(File outputDirectory, List<BundleDependency> resolvedApplicationDependencies) {
    // Each artifact goes to a Maven-style folder under outputDirectory/repository computed by
    // MavenRepositoryUtils; a folder that cannot be created aborts the build with a
    // RuntimeException.
    final File repositoryDirectory = new File(outputDirectory, "repository");
    processDependencies(resolvedApplicationDependencies, dep -> {
      final File artifactFolderDestination =
          MavenRepositoryUtils.getFormattedMavenDirectory(repositoryDirectory, dep.getDescriptor());
      if (!artifactFolderDestination.exists()) {
        if (!artifactFolderDestination.mkdirs()) {
          throw new RuntimeException(String.format("Couldn't create directory '%s'",
                                                   artifactFolderDestination.getAbsolutePath()));
        }
      }
      try {
        // The optional model file is written before the artifact and POM copies, all into the same
        // artifact folder.
        if (shouldGenerateDependenciesFile(dep)) {
          generateDependenciesFile(dep, repositoryDirectory, prettyPrinting);
        }
        generateArtifactFile(dep, artifactFolderDestination);
        generatePomFile(dep, artifactFolderDestination);
      } catch (IOException e) {
        throw new RuntimeException(String.format("There was a problem while copying the artifact '%s' file '%s' to the application local repository",
                                                 dep,
                                                 dep.getBundleUri().getPath()),
                                   e);
      }
    });
  }

  private boolean shouldGenerateDependenciesFile(BundleDependency dependency) {
    // True for Mule plugins and for any bundle whose representation starts with a configured
    // additional dependency string, using the same prefix rule as toPackagerPlugins.
    return isMulePlugin(dependency) || getAdditionalPluginDependenciesRepresentation()
        .stream()
        .anyMatch(additionalDependency -> getDependencyRepresentation(dependency).startsWith(additionalDependency));
  }

  private Set<String> getAdditionalPluginDependenciesRepresentation() {
    if (additionalPluginDependenciesRepresentation == null) {
      // Empty set when nothing is configured, so shouldGenerateDependenciesFile then only accepts
      // Mule plugins.
      additionalPluginDependenciesRepresentation = additionalPluginDependencies == null ? Collections.emptySet()
          : additionalPluginDependencies.stream()
              .flatMap(plugin -> plugin.getAdditionalDependencies().stream())
              .map(this::getDependencyRepresentation)
              .collect(Collectors.toSet());
    }
    return additionalPluginDependenciesRepresentation;
  }

  private void generateDependenciesFile(BundleDependency dependency, File repositoryDirectory, boolean prettyPrinting) {
    final File artifactFolderDestination =
        MavenRepositoryUtils.getFormattedMavenDirectory(repositoryDirectory, dependency.getDescriptor());

    ArtifactCoordinates artifactCoordinates = toArtifactCoordinates(dependency.getDescriptor());

    // The model lists every dependency reachable from this one, flattened into one level.
    List<Artifact> transitiveDependencies = getFlattenedTransitiveDependencies(dependency).stream()
        .map(this::toArtifact)
        .collect(Collectors.toList());

    ClassLoaderModel classLoaderModel = new ClassLoaderModel(CLASS_LOADER_MODEL_VERSION, artifactCoordinates);
    classLoaderModel.setDependencies(transitiveDependencies);

    ClassLoaderModelJsonSerializer.serializeToFile(classLoaderModel, artifactFolderDestination, prettyPrinting);
  }

  private ArtifactCoordinates toArtifactCoordinates(BundleDescriptor bundleDescriptor) {
    // Coordinates use the base version, while the repository walk keys on the descriptor's
    // version; a missing classifier becomes an empty string.
    return new ArtifactCoordinates(bundleDescriptor.getGroupId(), bundleDescriptor.getArtifactId(),
                                   bundleDescriptor.getBaseVersion(), bundleDescriptor.getType(),
                                   bundleDescriptor.getClassifier().orElse(""));
  }

  private Artifact toArtifact(BundleDependency bundleDependency) {
    final ArtifactCoordinates artifactCoordinates = toArtifactCoordinates(bundleDependency.getDescriptor());
    return new Artifact(artifactCoordinates, bundleDependency.getBundleUri());
  }

  private Collection<BundleDependency> getFlattenedTransitiveDependencies(BundleDependency dependency) {
    // Collects each group:artifact:classifier once; the map's value order, not the graph order,
    // decides the output order.
    Map<String, BundleDependency> transitiveDeps = new HashMap<>();
    getFlattenedTransitiveDependencies(dependency, transitiveDeps);
    return transitiveDeps.values();
  }

  private void getFlattenedTransitiveDependencies(final BundleDependency bundleDependency,
                                                  final Map<String, BundleDependency> transitiveDeps) {
    bundleDependency.getTransitiveDependencies().forEach(transitiveDependency -> {
      // computeIfAbsent keeps the first bundle found depth-first for a key, so when two versions
      // of one artifact are reachable only the first one reached is listed.
      transitiveDeps.computeIfAbsent(bundleDependencyToKey(transitiveDependency), key -> transitiveDependency);
      getFlattenedTransitiveDependencies(transitiveDependency, transitiveDeps);
    });
  }

  private String bundleDependencyToKey(BundleDependency dependency) {
    // Unlike getDependencyKey this omits the version, so versions of one artifact collapse into
    // one entry.
    return dependency.getDescriptor().getGroupId() +
        ":" +
        dependency.getDescriptor().getArtifactId()
        + ":"
        + dependency.getDescriptor().getClassifier().orElse("");
  }

  private boolean isMulePlugin(BundleDependency dependency) {
    // A bundle without a classifier is compared as the empty string, so it never counts as a
    // plugin.
    return MULE_PLUGIN_CLASSIFIER.equals(dependency.getDescriptor().getClassifier().orElse(""));
  }

  private void generateArtifactFile(BundleDependency dependency, File artifactFolderDestination) throws IOException {
    final File destinationArtifactFile =
        new File(artifactFolderDestination, MavenRepositoryUtils.getFormattedArtifactFileName(dependency.getDescriptor()));
    getLog().debug(String.format("Adding artifact <%s>", destinationArtifactFile));
    // The bundle URI must point to a local file, since it is turned straight into a File to copy
    // from.
    FileUtils.copyFile(new File(dependency.getBundleUri()), destinationArtifactFile);
  }

  private void generatePomFile(final BundleDependency bundleDependency, final File artifactFolderDestination)
      throws IOException {
    final BundleDescriptor bundleDescriptor = bundleDependency.getDescriptor();
    final String artifactPomFilename = MavenRepositoryUtils.getArtifactPomFilename(bundleDescriptor);
    // The POM is looked for next to the resolved artifact file, first under the artifact-specific
    // POM name from MavenRepositoryUtils.
    final File srcPomFolder = new File(bundleDependency.getBundleUri()).getParentFile();
    File srcPomFile = new File(srcPomFolder, artifactPomFilename);
    File destinationPomFile = new File(artifactFolderDestination, artifactPomFilename);

    if (!srcPomFile.exists()) {
      // Falls back to a plain pom.xml in the same folder; if neither exists no POM is copied and
      // no error is raised.
      srcPomFile = new File(srcPomFolder, POM_FILE_NAME);
    }

    if (srcPomFile.exists()) {
      FileUtils.copyFile(srcPomFile, destinationPomFile);
    }
  }
}
