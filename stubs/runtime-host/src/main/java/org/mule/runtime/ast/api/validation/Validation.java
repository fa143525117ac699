// Stand-in for the runtime host type org.mule.runtime.ast.api.validation.Validation: called members only.
package org.mule.runtime.ast.api.validation;

import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
public interface Validation {
  enum Level { ERROR, WARN }
  String getName();
  String getDescription();
  Level getLevel();
  Predicate<List<ComponentAst>> applicable();
  Optional<ValidationResultItem> validate(ComponentAst component, ArtifactAst artifact);
}
