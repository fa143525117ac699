// Stand-in for the host's ComponentAst: only the members the project calls.
package org.mule.runtime.ast.api;

public interface ComponentAst {
}
