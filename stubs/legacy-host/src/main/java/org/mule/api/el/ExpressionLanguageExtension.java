// Stand-in for the older-generation host's org.mule.api.el.ExpressionLanguageExtension: called members only.
package org.mule.api.el;

/** Found by the expression language in the registry; adds its variables and functions to every context. */
public interface ExpressionLanguageExtension {
    void configureContext(ExpressionLanguageContext context);
}
