package com.garletia.mule.runtime.gw.policies.pointcut;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import org.mule.runtime.http.policy.api.SourcePolicyAwareAttributes;
import org.mule.runtime.policy.api.AttributeAwarePointcut;
import org.mule.runtime.policy.api.PolicyAwareAttributes;
import org.mule.runtime.policy.api.PolicyPointcut;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

/**
 * Implementation to match pointcuts to source policies.
 * It can compose multiple policy pointcuts and combine them.
 */
public class CompositePointcut implements AttributeAwarePointcut {

  private final CompositePointcutOperator operator;

  private List<PolicyPointcut> policyPointcuts;

  /**
   * @param operator the composite operator to use while composing
   * @param policyPointcuts the list of policy pointcuts to be composed
   */
  private CompositePointcut(CompositePointcutOperator operator, List<PolicyPointcut> policyPointcuts) {
    // The list is kept without copying, so later changes to the caller's list change what this
    // pointcut evaluates.
    Preconditions.checkNotNull(operator, "Composite pointcut operator can not be null");
    Preconditions.checkNotNull(policyPointcuts, "Composite pointcuts can not be null");

    this.policyPointcuts = policyPointcuts;
    this.operator = operator;
  }

  public static CompositePointcut or(List<PolicyPointcut> pointcuts) {
    return new CompositePointcut(CompositePointcutOperator.OR, pointcuts);
  }

  public static CompositePointcut and(List<PolicyPointcut> pointcuts) {
    return new CompositePointcut(CompositePointcutOperator.AND, pointcuts);
  }

  public static CompositePointcut or(PolicyPointcut left, PolicyPointcut right) {
    return new CompositePointcut(CompositePointcutOperator.OR, Lists.newArrayList(left, right));
  }

  public static CompositePointcut and(PolicyPointcut left, PolicyPointcut right) {
    return new CompositePointcut(CompositePointcutOperator.AND, Lists.newArrayList(left, right));
  }

  /**
   * This method evaluates all policy pointcuts and result based on operator.
   * <ul>
   *   <li>or: at least one must be true</li>
   *   <li>and: all must be true</li>
   * </ul>
   * @param policyPointcutParameters Policy pointcut parameters to be evaluated by the pointcut.
   * @return true if it matches the policy pointcut based on operator, false otherwise.
   */
  @Override
  public boolean matches(PolicyPointcutParameters policyPointcutParameters) {
    // Evaluation stops at the first decisive result. With an empty list, OR never matches and AND
    // always matches.
    return operator.equals(CompositePointcutOperator.OR)
        ? policyPointcuts.stream().anyMatch(pointcut -> pointcut.matches(policyPointcutParameters))
        : policyPointcuts.stream().allMatch(pointcut -> pointcut.matches(policyPointcutParameters));
  }

  @Override
  public PolicyAwareAttributes sourcePolicyAwareAttributes() {
    // Only children that are attribute-aware contribute; with none, the result is the empty
    // noAttributes value.
    return policyPointcuts.stream()
        .filter(p -> p instanceof AttributeAwarePointcut)
        .map(p -> ((AttributeAwarePointcut) p).sourcePolicyAwareAttributes())
        .reduce(SourcePolicyAwareAttributes.noAttributes(), PolicyAwareAttributes::merge);
  }

  enum CompositePointcutOperator {
    OR, AND
  }
}
