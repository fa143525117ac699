// Stand-in for the runtime host type org.mule.runtime.cfg.api.ChainExecutionPathTree: called members only.
package org.mule.runtime.cfg.api;

import org.mule.runtime.ast.api.ComponentAst;
/** A node of the execution paths of a flow: the component and what may run inside or after it. */
public interface ChainExecutionPathTree {
  ComponentAst getComponentAst();
  void accept(ChainExecutionPathTreeVisitor visitor);
}
