// Stand-in for the runtime host type org.mule.runtime.config.internal.validation.ast.ChainExecutionPathTreeFactoryProvider: called members only.
package org.mule.runtime.config.internal.validation.ast;

import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;
public interface ChainExecutionPathTreeFactoryProvider {
  ChainExecutionPathTreeFactory get(ArtifactAst artifact);
}
