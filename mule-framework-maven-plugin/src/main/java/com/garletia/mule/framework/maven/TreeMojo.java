/*
 * Builds a text dependency tree for the current Maven project and writes it either to a file or to
 * the build log, one info entry per line. execute resolves the framework-related dependencies and
 * the project's fully resolved dependencies, keeps the resolved entries that match declared direct
 * dependencies, and appends the framework entries as extra roots. The recursive getDependencyTree
 * then walks each root's transitive dependencies. A single processed set is shared across the
 * whole walk, so each representation is printed once. The branch glyphs come from a GraphTokens
 * picked by toGraphTokens.
 */
package com.garletia.mule.framework.maven;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.StandardOpenOption;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.maven.execution.MavenSession;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.logging.Log;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.plugins.annotations.ResolutionScope;
import org.mule.maven.pom.parser.api.model.BundleDependency;

/**
 * Generates the dependency tree resolved from a project. Note The dependency tree will include also related artifacts from applied environments.
 *
 * Given a maven project, the dependency tree looks as follows:
 *
 * <pre>
 * +- junit:junit:jar:4.12:test
 * |  \- org.hamcrest:hamcrest-core:jar:1.3:test
 * \- org.mule.mule.tests.plugin:mule-maven-plugin:2.2.0-SNAPSHOT
 * </pre>
 */
@Mojo(name = "tree", requiresDependencyResolution = ResolutionScope.COMPILE)
public class TreeMojo extends AbstractFrameworkMojo {

  /**
   * Used when outputEncoding is null.
   */
  static private final String DEFAULT_ENCODING = "UTF-8";

  /**
   * Encoding used to write the <code>outputFile</code>. If not specified, <code>UTF-8</code> is used.
   */
  @Parameter(property = "outputEncoding", defaultValue = "${project.reporting.outputEncoding}")
  private String outputEncoding;

  /**
   * If specified, uses the output file to write the Dependency Graph. If not specified the Dependency Graph is written to the log.
   */
  @Parameter(property = "outputFile")
  private File outputFile;

  /**
   * The token style used in resulting dependency tree. <code>whitespace</code> uses whitespace to indent dependency levels. <code>standard</code> uses +- and \-
   * <code>extended</code> uses extended character set for better rendering: \u251c\u2500, \u2514\u2500 and \u2502. Any other value falls back to
   * <code>standard</code>.
   */
  @Parameter(property = "tokens", defaultValue = "standard")
  private String tokens;

  /**
   * Appends the output to the <code>outputFile</code> instead of overwriting it.
   */
  @Parameter(property = "appendOutput", defaultValue = "false")
  private boolean appendOutput;

  /**
   * If <code>true</code>, skips the dependency tree generation.
   */
  @Parameter(property = "skip", defaultValue = "false")
  private boolean skip;

  @Inject
  public TreeMojo(MavenSession session) {
    super(session);
  }

  @Override
  public void execute() throws MojoExecutionException {
    if (skip) {
      getLog().info("Skipping plugin execution");
      return;
    }

    // Keyed by representation so later filters can test membership; Collectors.toMap throws
    // IllegalStateException if two framework dependencies share a representation.
    Map<String, BundleDependency> frameworkRelatedDependencies = resolveApplicationFrameworkRelatedDependencies()
        .stream()
        .collect(Collectors.toMap(this::getDependencyRepresentation, Function.identity()));

    List<BundleDependency> resolvedApplicationDependencies = getMavenClient().resolveArtifactDependencies(getSession().getCurrentProject().getFile(), true, true, Optional.empty(), Optional.empty());

    // Representations of the declared dependencies act as a filter, so only top-level entries of
    // the resolved list become roots.
    Set<String> directDependenciesRepresentation = getSession().getCurrentProject().getDependencyArtifacts().stream()
        .map(this::getDependencyRepresentation)
        .collect(Collectors.toSet());

    // Framework entries are excluded here because they are re-added below, so each appears once as
    // a root, after all application roots.
    List<BundleDependency> directDependencies = resolvedApplicationDependencies.stream()
        .filter(d -> directDependenciesRepresentation.contains(getDependencyRepresentation(d)))
        .filter(d -> !frameworkRelatedDependencies.containsKey(getDependencyRepresentation(d)))
        .collect(Collectors.toList());

    directDependencies.addAll(frameworkRelatedDependencies.values());

    GraphTokens graphTokens = toGraphTokens(tokens);
    String dependencyTree = getDependencyTree(directDependencies, graphTokens);

    try {
      if (outputFile != null) {
        // Objects.toString returns the default only when outputEncoding is null.
        String encoding = Objects.toString(outputEncoding, DEFAULT_ENCODING);
        write(dependencyTree, outputFile, appendOutput, encoding);
        getLog().info("Wrote dependency tree to: " + outputFile);
      } else {
        final Log log = getLog();
        // Splitting into lines makes each tree row its own log entry instead of one multi-line
        // message.
        try (BufferedReader reader = new BufferedReader(new StringReader(dependencyTree))) {
          reader.lines().forEach(log::info);
        }
      }
    } catch (IOException e) {
      throw new MojoExecutionException("Cannot serialize project dependency graph", e);
    }
  }

  private void write(String string, File file, boolean append, String encoding) throws IOException {
    Files.createDirectories(file.getParentFile().toPath());

    // With TRUNCATE_EXISTING an existing file is overwritten; with APPEND the tree is added to its
    // end. CREATE makes the file when it is absent in both cases.
    OpenOption appendOption = append ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING;

    try (Writer writer = Files.newBufferedWriter(file.toPath(), Charset.forName(encoding),
                                                 appendOption, StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
      writer.write(string);
    }
  }

  private String getDependencyTree(List<BundleDependency> dependencies, GraphTokens graphTokens) {
    // Shared by every recursive call, so a dependency reachable through several paths is printed
    // only at the first position the walk reaches.
    Set<String> processed = new HashSet<>();
    StringBuilder dependencyTree = new StringBuilder();
    getDependencyTree(dependencies, graphTokens, processed, "", dependencyTree);

    return dependencyTree.toString();
  }

  private void getDependencyTree(List<BundleDependency> dependencies, GraphTokens graphTokens, Set<String> processed, String lineStart,
                                 StringBuilder dependencyTree) {
    // Collects this level's not-yet-printed representations. They are marked processed before any
    // child is visited, so a deeper level never prints a node that this level will print.
    Set<String> levelDependencies = dependencies.stream()
        .map(this::getDependencyRepresentation)
        .filter(d -> !processed.contains(d))
        .collect(Collectors.toSet());

    processed.addAll(levelDependencies);
    // Counts down over printed nodes only, so the last non-skipped sibling gets the last-node
    // glyph. Example: level [a, b, c] with c already processed gives count 2; a becomes 1 and gets
    // "+- ", b becomes 0 and gets "\- ", and c is skipped.
    AtomicInteger dependencyCount = new AtomicInteger(levelDependencies.size());
    dependencies.forEach(dependency -> {

      String dependencyRepresentation = getDependencyRepresentation(dependency);
      // True only for a node printed elsewhere earlier, not one reserved by this level's set.
      boolean duplicate = processed.contains(dependencyRepresentation) && !levelDependencies
          .contains(dependencyRepresentation);

      if (!duplicate) {
        boolean lastNode = dependencyCount.decrementAndGet() == 0;

        String lineToPrint = lineStart + graphTokens.getNodeIndent(lastNode);

        dependencyTree.append(lineToPrint)
            .append(getDependencyRepresentation(dependency))
            .append("\n");

        processed.add(dependencyRepresentation);
        // The fill indent prefixes every descendant row. Under a non-last node it continues the
        // vertical bar ("|  " in standard); under the last node it is blank, because no sibling
        // follows.
        String nextLevelLineStart = lineStart + graphTokens.getFillIndent(lastNode);
        getDependencyTree(dependency.getTransitiveDependencies(), graphTokens, processed, nextLevelLineStart, dependencyTree);
      }
    });
  }

  /**
   * Four prefixes for rendering. The node indent starts a dependency's own row; the fill indent is
   * prepended to all rows beneath it. Each comes in a last-sibling and a non-last variant.
   */
  public static class GraphTokens {

    private final String nodeIndent;
    private final String lastNodeIndent;
    private final String fillIndent;
    private final String lastFillIndent;

    public GraphTokens(String nodeIndent, String lastNodeIndent, String fillIndent, String lastFillIndent) {
      this.nodeIndent = nodeIndent;
      this.lastNodeIndent = lastNodeIndent;
      this.fillIndent = fillIndent;
      this.lastFillIndent = lastFillIndent;
    }

    public String getNodeIndent(boolean last) {
      return last ? lastNodeIndent : nodeIndent;
    }

    public String getFillIndent(boolean last) {
      return last ? lastFillIndent : fillIndent;
    }
  }

  /**
   * Every prefix is three characters, so nesting depth maps to a fixed column width in all styles.
   */
  private static final GraphTokens WHITESPACE_TOKENS = new GraphTokens("   ", "   ", "   ", "   ");
  private static final GraphTokens STANDARD_TOKENS = new GraphTokens("+- ", "\\- ", "|  ", "   ");
  private static final GraphTokens EXTENDED_TOKENS = new GraphTokens("\u251c\u2500 ", "\u2514\u2500 ", "\u2502  ", "   ");

  /**
   * Matching is exact and case-sensitive; null and unrecognised values select the standard tokens
   * without a debug message.
   */
  private GraphTokens toGraphTokens(String theTokens) {
    GraphTokens graphTokens;

    if ("whitespace".equals(theTokens)) {
      getLog().debug("+ Using whitespace tree tokens");
      graphTokens = WHITESPACE_TOKENS;
    } else if ("extended".equals(theTokens)) {
      getLog().debug("+ Using extended tree tokens");
      graphTokens = EXTENDED_TOKENS;
    } else {
      graphTokens = STANDARD_TOKENS;
    }
    return graphTokens;
  }

}
