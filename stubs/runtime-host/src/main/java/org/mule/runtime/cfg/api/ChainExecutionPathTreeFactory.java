// Stand-in for the runtime host type org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory: called members only.
package org.mule.runtime.cfg.api;

import org.mule.runtime.ast.api.ComponentAst;
public interface ChainExecutionPathTreeFactory {
  ChainExecutionPathTree generateFor(ComponentAst flow);
}
