package com.garletia.mule.runtime.example;

import static com.garletia.mule.runtime.example.host.AstHost.artifact;
import static com.garletia.mule.runtime.example.host.AstHost.component;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.FLOW;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.OPERATION;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;

import com.garletia.mule.runtime.example.host.AstHost;
import com.garletia.mule.runtime.example.host.AstHost.Component;
import com.garletia.mule.runtime.example.host.MiniHost;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationsProvider;
import org.mule.runtime.config.internal.validation.ast.ChainExecutionPathTreeFactoryProvider;

/**
 * Deploy-time validation of a flow: a streaming, connected operation ("db:select") followed by a choice with one route per
 * argument, each route logging the argument's expression. Runs the validations the runtime registers by SPI on every
 * component and prints what they report. Usage: ValidationExample ROUTE_EXPRESSION...
 * e.g. ValidationExample "#[sizeOf(payload)]" "#['nothing']"
 */
public class ValidationExample {

  public static void main(String[] args) throws Exception {
    List<Component> routes = new ArrayList<>();
    // One "when" route per argument; with no arguments the choice has no routes.
    for (String expression : args) {
      routes.add(component("mule", "when", ROUTE)
          .children(component("mule", "logger", OPERATION).expression("General", "message", expression)));
    }
    // The flow is located after the whole tree exists, so every descendant gets a path. db:select
    // is "example/0", the choice "example/1", and the logger of the first route "example/1/0/0".
    Component flow = component("mule", "flow", FLOW).id("example").children(
                                                                             component("db", "select", OPERATION)
                                                                                 .model(AstHost.STREAMING_OPERATION),
                                                                             component("mule", "choice", ROUTER)
                                                                                 .children(routes.toArray(new Component[0])))
        .locate("example", "example");
    ArtifactAst app = artifact(flow);

    MiniHost host = new MiniHost("validation-example");
    // Registered before any provider is injected, so validations that need the execution-path or
    // expression-type services find them.
    host.register("_cfgProvider", (ChainExecutionPathTreeFactoryProvider) artifact -> AstHost.CFG);
    host.register("_elMetadataService", AstHost.METADATA);
    int reports = 0;
    for (ValidationsProvider provider : ServiceLoader.load(ValidationsProvider.class)) {
      host.inject(provider);
      // Validations load their resources through this class loader.
      provider.setArtifactRegionClassLoader(ValidationExample.class.getClassLoader());
      for (Validation validation : provider.get()) {
        // The cast lets a for-each walk a stream. Each validation gets a fresh stream, which
        // starts with the flow itself and then its descendants in order.
        for (ComponentAst component : (Iterable<ComponentAst>) flow.recursiveStream()::iterator) {
          // Applicability is tested on a one-element list holding just the current component.
          if (validation.applicable().test(List.of(component))) {
            for (var item : validation.validate(component, app).stream().toList()) {
              reports++;
              System.out.println(validation.getLevel() + " " + validation.getName() + ": " + item.getMessage() + " "
                  + item.getAdditionalData());
            }
          }
        }
      }
    }
    System.out.println(reports + " problem(s) reported");
  }
}
