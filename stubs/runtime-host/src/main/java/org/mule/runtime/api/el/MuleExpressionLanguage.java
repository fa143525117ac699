// Stand-in for the host's MuleExpressionLanguage: only the members the project calls.
package org.mule.runtime.api.el;

public interface MuleExpressionLanguage extends ExpressionLanguage {
}
