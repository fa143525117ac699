// Stand-in for the runtime host type org.mule.runtime.ast.api.ArtifactAst: called members only.
package org.mule.runtime.ast.api;

import java.util.stream.Stream;
public interface ArtifactAst {
  Stream<ComponentAst> topLevelComponentsStream();
}
