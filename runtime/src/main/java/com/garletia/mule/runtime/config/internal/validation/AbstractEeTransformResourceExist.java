package com.garletia.mule.runtime.config.internal.validation;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.validation.ValidationResultItem;

/**
 * Fails the deployment when a transform target names a resource that doesn't exist.
 */
abstract class AbstractEeTransformResourceExist extends AbstractEeTransformResourceValidation {

  AbstractEeTransformResourceExist(ClassLoader artifactRegionClassLoader, Target target) {
    super(artifactRegionClassLoader, target);
  }

  @Override
  public String getName() {
    return "'ee:" + target.elementName + "' resource exists";
  }

  @Override
  public String getDescription() {
    return "The resource given to 'ee:" + target.elementName + "' must exist";
  }

  @Override
  public Level getLevel() {
    return Level.ERROR;
  }

  @Override
  public Optional<ValidationResultItem> validate(ComponentAst component, ArtifactAst artifact) {
    // Only targets that declare a resource are checked. A target without one is never reported
    // here.
    List<ComponentParameterAst> missing = targetsOf(component).stream()
        .map(this::resourceParameter)
        .filter(p -> p != null && findResource((String) p.getValue().getRight()) == null)
        .collect(Collectors.toList());
    if (missing.isEmpty()) {
      return Optional.empty();
    }
    // All missing resources of the transform go into one result, e.g. "Resource 'a.dwl', 'b.dwl'
    // of 'ee:set-variable' not found".
    String names = missing.stream().map(p -> "'" + p.getValue().getRight() + "'").collect(Collectors.joining(", "));
    return Optional.of(ValidationResultItem.create(component, missing, this,
                                                   "Resource " + names + " of 'ee:" + target.elementName + "' not found"));
  }
}
