// Stand-in for the older-generation host's org.mule.expression.DefaultExpressionManager: called members only.
package org.mule.expression;

import org.mule.el.SimpleExpressionManager;

/**
 * Only the few forms of SimpleExpressionManager work here; the host's manager evaluates full MEL.
 */
public class DefaultExpressionManager extends SimpleExpressionManager {
}
