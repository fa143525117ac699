/*
 * Decides whether a batch record is accepted by combining an AcceptRecordPolicy with an optional
 * boolean filter expression evaluated against the event. The expression is validated once at
 * construction, so an invalid one fails early. acceptRecord applies the policy first and evaluates
 * the expression only for records the policy accepts.
 */
package com.garletia.mule.runtime.module.batch.internal.record;

import com.garletia.mule.runtime.module.batch.api.extension.record.AcceptRecordPolicy;
import com.garletia.mule.runtime.module.batch.api.record.Record;

import org.apache.commons.lang3.StringUtils;
import org.mule.runtime.core.api.el.ExpressionManager;
import org.mule.runtime.core.api.event.CoreEvent;

public class RecordFilteringStrategy {

  private final AcceptRecordPolicy acceptRecordPolicy;
  private final String filterExpression;
  private final ExpressionManager expressionManager;

  public RecordFilteringStrategy(AcceptRecordPolicy acceptRecordPolicy, String expression,
                                 ExpressionManager expressionManager) {
    this.acceptRecordPolicy = acceptRecordPolicy;
    this.filterExpression = expression;
    this.expressionManager = expressionManager;

    // Null or empty expressions skip validation.
    if (!StringUtils.isEmpty(expression) && !expressionManager.isValid(expression)) {
      throw new IllegalArgumentException(String.format("Filter expression '%s' is not a valid expression", expression));
    }
  }


  public boolean acceptRecord(CoreEvent event, Record record) {
    if (!acceptRecordPolicy.accept(record)) {
      return false;
    }
    // A null expression means policy-only filtering; otherwise the expression is evaluated against
    // the event with null passed as the third argument.
    if (filterExpression != null && !expressionManager.evaluateBoolean(filterExpression, event, null)) {
      return false;
    }
    return true;
  }
}
