package com.garletia.mule.runtime.config.internal.validation;

import static com.garletia.mule.runtime.example.host.AstHost.artifact;
import static com.garletia.mule.runtime.example.host.AstHost.component;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.FLOW;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.OPERATION;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTE;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.ROUTER;
import static org.mule.runtime.api.component.TypedComponentIdentifier.ComponentType.UNKNOWN;

import com.garletia.mule.runtime.config.internal.validation.unconsumedstream.UnconsumedStreamValidation;
import com.garletia.mule.runtime.example.host.AstHost;
import com.garletia.mule.runtime.example.host.AstHost.Component;
import com.garletia.mule.runtime.example.host.MiniHost;

import java.util.List;
import java.util.Optional;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationResultItem;
import org.mule.runtime.ast.api.validation.ValidationsProvider;
import org.mule.runtime.config.internal.validation.ast.ChainExecutionPathTreeFactoryProvider;

/**
 * Tests for the validations the runtime registers, run against small ASTs built with AstHost.
 */
class EeValidationsTestCase {

  /**
   * The STREAMING_OPERATION model makes this operation's output a stream, which is what the
   * unconsumed-stream validation tracks.
   */
  private static Component select() {
    return component("db", "select", OPERATION).model(AstHost.STREAMING_OPERATION).expression("General", "sql", "#['select 1']");
  }

  private static Component logger(String message) {
    return component("mule", "logger", OPERATION).expression("General", "message", message);
  }

  private static Component flow(Component... processors) {
    // Every flow gets id and location "f", so each test builds at most one flow per artifact.
    return component("mule", "flow", FLOW).id("f").children(processors).locate("f", "f");
  }

  private static Component choice(Component... routes) {
    return component("mule", "choice", ROUTER).children(routes);
  }

  private static Component route(Component... processors) {
    return component("mule", "when", ROUTE).children(processors);
  }

  private static Optional<ValidationResultItem> validate(Validation validation, ComponentAst component, ArtifactAst app) {
    // Applicability is asserted first, so a validation that would be skipped fails the test
    // instead of passing on an empty result.
    assertTrue(validation.applicable().test(List.of(component)));
    return validation.validate(component, app);
  }

  private static UnconsumedStreamValidation unconsumedStream() {
    // The tree factory ignores the artifact it is given and always returns AstHost.CFG.
    ChainExecutionPathTreeFactoryProvider cfg = artifact -> AstHost.CFG;
    return new UnconsumedStreamValidation(Optional.of(cfg), Optional.of(AstHost.METADATA));
  }

  @Test
  void aRouteThatLeavesTheStreamUnreadIsReported() {
    Component select = select();
    Component unreadRoute = route(logger("#['nothing read']"));
    // Only the first route reads the payload; the second logs a literal, so the stream stays
    // unread on that path alone.
    Component flow = flow(select, choice(route(logger("#[sizeOf(payload)]")), unreadRoute));
    Optional<ValidationResultItem> item = validate(unconsumedStream(), select, artifact(flow));
    assertTrue(item.isPresent());
    assertTrue(item.get().getMessage().contains("db:select"));
    // The "unconsumed-path" data has to name the location of the route that skips the read.
    assertTrue(item.get().getAdditionalData().get("unconsumed-path").contains(unreadRoute.getLocation().getLocation()));
    assertEquals(Validation.Level.WARN, item.get().getValidation().getLevel());
  }

  @Test
  void streamReadOnEveryPathOrPassedOnIsFine() {
    Component select = select();
    Component flow = flow(select, choice(route(logger("#[sizeOf(payload)]")), route(logger("#[payload ++ 'x']"))));
    assertFalse(validate(unconsumedStream(), select, artifact(flow)).isPresent());

    Component passedOn = select();
    // The stream is copied into vars.rows before the payload is replaced, and is read later
    // through the variable, so it counts as consumed.
    Component aliasFlow = flow(passedOn,
                               component("mule", "set-variable", OPERATION).value("General", "variableName", "rows")
                                   .expression("General", "value", "#[payload]"),
                               component("mule", "set-payload", OPERATION).expression("General", "value", "#['other']"),
                               logger("#[sizeOf(vars.rows)]"));
    assertFalse(validate(unconsumedStream(), passedOn, artifact(aliasFlow)).isPresent());
  }

  @Test
  void aStreamNothingReadsIsReported() {
    Component select = select();
    assertTrue(validate(unconsumedStream(), select, artifact(flow(select, logger("#['done']")))).isPresent());
  }

  @Test
  void withoutPathsOrTypesTheValidationDoesNotApply() {
    Component select = select();
    flow(select);
    // Without a path tree factory the validation does not apply, even when metadata is present.
    assertFalse(new UnconsumedStreamValidation(Optional.empty(), Optional.of(AstHost.METADATA)).applicable()
        .test(List.of(select)));
  }

  private static Component transform(String resource) {
    // The resource sits on an ee:set-payload child, which is nested as the Message group's
    // setPayload value.
    Component setPayload = component("ee", "set-payload", UNKNOWN).value("SetPayload", "resource", resource);
    return component("ee", "transform", OPERATION).value("Message", "setPayload", setPayload);
  }

  @Test
  void transformResourcesMustExistAndParse() throws Exception {
    // The indexes used below depend on the provider's list order: 0 checks that resources exist, 3
    // checks syntax and 9 is the unconsumed-stream check. The size check catches a reordering.
    ValidationsProvider provider = ServiceLoader.load(ValidationsProvider.class).findFirst().orElseThrow();
    new MiniHost("validations-test").inject(provider);
    provider.setArtifactRegionClassLoader(getClass().getClassLoader());
    List<Validation> validations = provider.get();
    assertEquals(10, validations.size());
    assertInstanceOf(UnconsumedStreamValidation.class, validations.get(9));

    Validation exists = validations.get(0);
    ArtifactAst app = artifact();
    Component missing = transform("transform/missing.dwl");
    assertTrue(validate(exists, missing, app).get().getMessage().contains("transform/missing.dwl"));
    assertEquals(Validation.Level.ERROR, exists.getLevel());
    assertFalse(validate(exists, transform("transform/greeting.dwl"), app).isPresent());

    Validation syntax = validations.get(3);
    assertFalse(validate(syntax, transform("transform/greeting.dwl"), app).isPresent());
    // A syntax failure message starts with the resource path.
    assertTrue(validate(syntax, transform("transform/broken.dwl"), app).get().getMessage().startsWith("transform/broken.dwl"));
    assertEquals(Validation.Level.WARN, syntax.getLevel());
  }
}
