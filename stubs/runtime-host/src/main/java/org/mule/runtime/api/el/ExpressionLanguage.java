// Stand-in for the host's ExpressionLanguage: only the members the project calls.
package org.mule.runtime.api.el;

public interface ExpressionLanguage {
}
