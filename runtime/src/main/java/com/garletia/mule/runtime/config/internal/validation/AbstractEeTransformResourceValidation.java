package com.garletia.mule.runtime.config.internal.validation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.util.ComponentAstPredicatesFactory;
import org.mule.runtime.ast.api.validation.Validation;

/**
 * Base of the deploy-time checks of the scripts an {@code ee:transform} target takes from a resource: which targets of the
 * transform a check looks at (set-payload, set-attributes or the set-variables) and how their resources are found, in the
 * artifact's class loader first and then as a file, like the transform does at run time.
 */
abstract class AbstractEeTransformResourceValidation implements Validation {

  static final ComponentIdentifier EE_TRANSFORM =
      ComponentIdentifier.builder().namespace("ee").name("transform").build();

  private static final String MESSAGE_GROUP = "Message";
  private static final String VARIABLES_GROUP = "Set Variables";

  enum Target {

    /**
     * elementName appears in names and messages, paramName is the transform's parameter, and
     * childGroup is the parameter group holding the target's resource.
     */
    SET_PAYLOAD("set-payload", "setPayload", "SetPayload"), SET_ATTRIBUTES("set-attributes", "setAttributes",
        "SetAttributes"), SET_VARIABLES("set-variable", "variables", "SetVariable");

    final String elementName;
    final String paramName;
    final String childGroup;

    Target(String elementName, String paramName, String childGroup) {
      this.elementName = elementName;
      this.paramName = paramName;
      this.childGroup = childGroup;
    }
  }

  private final ClassLoader artifactRegionClassLoader;
  protected final Target target;

  AbstractEeTransformResourceValidation(ClassLoader artifactRegionClassLoader, Target target) {
    this.artifactRegionClassLoader = artifactRegionClassLoader;
    this.target = target;
  }

  @Override
  public Predicate<List<ComponentAst>> applicable() {
    // Applies only to ee:transform elements that have at least one target of this kind naming a
    // resource. The checks never run on other elements.
    return ComponentAstPredicatesFactory.currentElemement(component -> EE_TRANSFORM.equals(component.getIdentifier())
        && targetsOf(component).stream().anyMatch(t -> resourceParameter(t) != null));
  }

  /**
   * The target elements of this kind in the transform.
   */
  protected List<ComponentAst> targetsOf(ComponentAst transform) {
    List<ComponentAst> targets = new ArrayList<>();
    // Variables are in their own parameter group, while set-payload and set-attributes are in the
    // message group.
    ComponentParameterAst param = transform.getParameter(target == Target.SET_VARIABLES ? VARIABLES_GROUP : MESSAGE_GROUP,
                                                         target.paramName);
    if (param == null || param.getValue().getRight() == null) {
      return targets;
    }
    Object value = param.getValue().getRight();
    // The variables parameter holds a collection of targets, and the others hold a single target.
    if (value instanceof Collection) {
      for (Object child : (Collection<?>) value) {
        targets.add((ComponentAst) child);
      }
    } else {
      targets.add((ComponentAst) value);
    }
    return targets;
  }

  /**
   * The resource parameter of a target, when it was given one.
   */
  protected ComponentParameterAst resourceParameter(ComponentAst targetAst) {
    ComponentParameterAst resource = targetAst.getParameter(target.childGroup, "resource");
    return resource == null || resource.getValue().getRight() == null ? null : resource;
  }

  protected URL findResource(String resource) {
    // A null class loader goes straight to the file lookup.
    URL url = artifactRegionClassLoader == null ? null : artifactRegionClassLoader.getResource(resource);
    if (url == null) {
      // java.io.File resolves a relative path against the current working directory.
      File file = new File(resource);
      if (file.isFile()) {
        try {
          url = file.toURI().toURL();
        } catch (IOException e) {
          // A path that cannot be turned into a URL counts as not found.
          return null;
        }
      }
    }
    return url;
  }

  protected String readResource(URL url) throws IOException {
    try (InputStream in = url.openStream()) {
      // Resources are always read as UTF-8.
      return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }
  }
}
