// Stand-in for the runtime host's expression language: called members only.
package org.mule.runtime.api.el;

public interface MuleExpressionLanguage extends ExpressionLanguage {
}
