// Stand-in for the runtime host type org.mule.runtime.ast.api.ComponentParameterAst: called members only.
package org.mule.runtime.ast.api;

import org.mule.runtime.api.functional.Either;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
public interface ComponentParameterAst {
  ParameterModel getModel();
  /** Left: the expression the parameter was given; right: its fixed value. */
  <T> Either<String, T> getValue();
}
