/**
 * Declares the module that publishes the framework's public API: it names the runtime, artifact
 * AST, extension, metadata and Maven POM modules the API builds on, the packages other modules may
 * use, and the builder factory service that the module looks up at run time. Which requirements
 * are transitive decides what a consumer that only requires this module can compile against.
 */
module com.garletia.mule.framework.api {
  // Transitive requirements pass readability on to consumers, which matters because public
  // signatures expose these modules' types, such as ExtensionModel and ArtifactAst in
  // MuleFramework and BundleDependency in DeployableProjectModel; dropping the modifier would
  // break consumer compilation.
  requires transitive org.mule.runtime.api;
  requires transitive org.mule.runtime.artifact.ast;
  // Plain requirements are readable only here, so consumers needing these types must require the
  // modules themselves.
  requires org.mule.runtime.embedded.api;
  requires transitive org.mule.runtime.extensions.api;
  requires transitive org.mule.runtime.maven.pom.parser.api;
  requires transitive org.mule.runtime.metadata.model.api;
  requires org.mule.runtime.metadata.model.message;
  requires org.mule.sdk.api;
  requires org.mule.runtime.metadata.model.catalog;
  requires org.mule.runtime.metadata.model.java;
  requires org.mule.runtime.metadata.model.java.ast;
  requires org.mule.runtime.metadata.model.json;
  requires org.mule.runtime.metadata.model.persistence;
  requires org.mule.runtime.metadata.model.raml;
  requires org.mule.runtime.metadata.model.xml;
  requires org.mule.runtime.extensions.api.dsql;
  requires org.mule.runtime.extensions.api.persistence;
  requires org.mule.runtime.extensions.mimeTypes;
  requires org.mule.runtime.artifact.ast.serialization;
  requires org.mule.runtime.artifact.ast.dependency.graph;
  requires org.mule.runtime.artifact.ast.xmlParser;
  requires org.mule.runtime.artifact.cfg;
  requires org.mule.runtime.artifact.declaration;
  requires org.mule.runtime.artifact.declaration.persistence;
  requires org.apache.commons.io;
  requires org.apache.commons.lang3;
  requires org.slf4j;
  // Only the listed packages are reachable from other modules.
  exports com.garletia.mule.framework.api;
  exports com.garletia.mule.framework.api.builder;
  exports com.garletia.mule.framework.api.connectivity;
  exports com.garletia.mule.framework.api.dependency;
  exports com.garletia.mule.framework.api.dsl.xml;
  exports com.garletia.mule.framework.api.exception;
  exports com.garletia.mule.framework.api.execution;
  exports com.garletia.mule.framework.api.extension.command;
  exports com.garletia.mule.framework.api.extension.config;
  exports com.garletia.mule.framework.api.extension.config.fluent;
  exports com.garletia.mule.framework.api.extension.connection.fluent;
  exports com.garletia.mule.framework.api.extension.operation.fluent;
  exports com.garletia.mule.framework.api.extension.source;
  exports com.garletia.mule.framework.api.extension.source.fluent;
  exports com.garletia.mule.framework.api.tooling;
  exports com.garletia.mule.framework.api.tooling.icon;
  exports com.garletia.mule.framework.api.tooling.sample.data;
  exports com.garletia.mule.framework.api.tooling.type.bindings;
  exports com.garletia.mule.framework.api.tooling.type.propagation;
  exports com.garletia.mule.framework.api.tooling.type.resolution;
  exports com.garletia.mule.framework.api.tooling.type.override;
  exports com.garletia.mule.framework.api.tooling.value;
  exports org.mule.framework.api;
  // Without this clause, a ServiceLoader lookup of this type from inside the module throws
  // ServiceConfigurationError.
  uses com.garletia.mule.framework.api.builder.AbstractMuleFrameworkBuilderFactory;
}
