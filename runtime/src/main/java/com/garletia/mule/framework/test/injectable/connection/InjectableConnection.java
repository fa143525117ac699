/*
 * A connection object whose MuleExpressionLanguage arrives through an @Inject setter, and whose
 * validate() reports whether that ever happened.
 */
package com.garletia.mule.framework.test.injectable.connection;

import javax.inject.Inject;

import org.mule.runtime.api.el.MuleExpressionLanguage;

public final class InjectableConnection {

  private MuleExpressionLanguage expressionLanguage;

  @Inject
  public void setExpressionExecutor(MuleExpressionLanguage expressionLanguage) {
    this.expressionLanguage = expressionLanguage;
  }

  public void validate() {
    // Throws instead of returning a flag, so a missing injection fails whoever calls validate().
    if (this.expressionLanguage == null) {
      throw new RuntimeException("Expression language not injected");
    }
  }

}
