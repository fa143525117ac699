// Stand-in for the older-generation host's org.mule.api.el.ExpressionLanguageFunction: called members only.
package org.mule.api.el;

public interface ExpressionLanguageFunction {
    Object call(Object[] params, ExpressionLanguageContext context);
}
