// Stand-in for the runtime host type org.mule.runtime.core.internal.expression.util.ExpressionUtils: called members only.
package org.mule.runtime.core.internal.expression.util;

public final class ExpressionUtils {
  private ExpressionUtils() {}
  /** The expression without its #[ ] markers, or null when it has none. */
  public static String getUnfixedExpression(String expression) {
    if (expression == null) {
      return null;
    }
    String trimmed = expression.trim();
    return trimmed.startsWith("#[") && trimmed.endsWith("]") ? trimmed.substring(2, trimmed.length() - 1) : null;
  }
}
