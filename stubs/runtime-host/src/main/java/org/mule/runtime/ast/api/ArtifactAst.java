// Stand-in for the host's ArtifactAst: only the members the project calls.
package org.mule.runtime.ast.api;

public interface ArtifactAst {
}
