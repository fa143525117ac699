// Stand-in for the runtime host's expression language.
package org.mule.runtime.api.el;

public interface MuleExpressionLanguage extends ExpressionLanguage {
}
