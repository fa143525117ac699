package com.garletia.mule.runtime.config.internal.validation;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.validation.Severity;
import org.mule.runtime.api.el.validation.ValidationMessage;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.validation.ValidationResultItem;

/**
 * Reports the problems of the given severity that the expression language finds in the scripts that transform targets
 * read from resources, at the level the supplier gives.
 */
abstract class AbstractEeTransformResourceSyntacticallyValid extends AbstractEeTransformResourceValidation {

  private final ExpressionLanguage expressionLanguage;
  private final Supplier<Level> level;
  private final Severity severity;

  AbstractEeTransformResourceSyntacticallyValid(ClassLoader artifactRegionClassLoader, ExpressionLanguage expressionLanguage,
                                                Supplier<Level> level, Severity severity, Target target) {
    super(artifactRegionClassLoader, target);
    this.expressionLanguage = expressionLanguage;
    this.level = level;
    this.severity = severity;
  }

  @Override
  public String getName() {
    // The severity is part of the name, which keeps the ERROR and WARNING instances for the same
    // target apart.
    return "'ee:" + target.elementName + "' resource script is valid (" + severity + ")";
  }

  @Override
  public String getDescription() {
    return "The script in the resource given to 'ee:" + target.elementName + "' must be valid";
  }

  @Override
  public Level getLevel() {
    // Read on every call, so the level is whatever the supplier answers at the time it is asked.
    return level.get();
  }

  @Override
  public Optional<ValidationResultItem> validate(ComponentAst component, ArtifactAst artifact) {
    List<ComponentParameterAst> failing = new ArrayList<>();
    List<String> messages = new ArrayList<>();
    for (ComponentAst targetAst : targetsOf(component)) {
      ComponentParameterAst resource = resourceParameter(targetAst);
      URL url = resource == null ? null : findResource((String) resource.getValue().getRight());
      if (url == null) {
        // a missing resource is the other validation's to report
        continue;
      }
      String script;
      try {
        script = readResource(url);
      } catch (IOException e) {
        // A resource that exists but cannot be read is skipped without a report.
        continue;
      }
      for (ValidationMessage message : expressionLanguage.validate(script).messages()) {
        // Messages of other severities are left to the instance created for that severity.
        if (message.getSeverity() == severity) {
          failing.add(resource);
          messages.add(resource.getValue().getRight() + ": " + message.getMessage());
        }
      }
    }
    if (messages.isEmpty()) {
      return Optional.empty();
    }
    // All messages of the transform go into one result, one per line, each prefixed with its
    // resource name.
    return Optional.of(ValidationResultItem.create(component, failing, this, String.join("\n", messages)));
  }
}
