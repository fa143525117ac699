// Stand-in for the runtime host type org.mule.runtime.ast.api.util.ComponentAstPredicatesFactory: called members only.
package org.mule.runtime.ast.api.util;

import java.util.List;
import java.util.function.Predicate;
import org.mule.runtime.ast.api.ComponentAst;
public final class ComponentAstPredicatesFactory {
  private ComponentAstPredicatesFactory() {}
  /** Tests the last element of a component's hierarchy (root first), i.e. the component itself. */
  public static Predicate<List<ComponentAst>> currentElemement(Predicate<ComponentAst> predicate) {
    return hierarchy -> !hierarchy.isEmpty() && predicate.test(hierarchy.get(hierarchy.size() - 1));
  }
}
