// Stand-in for the host's DslSyntaxResolver: only the members the project calls.
package org.mule.runtime.extension.api.dsl.syntax.resolver;

public interface DslSyntaxResolver {
}
