// Stand-in for the runtime host's pointcut that declares the request attributes it reads.
package org.mule.runtime.policy.api;

public interface AttributeAwarePointcut extends PolicyPointcut {

  PolicyAwareAttributes sourcePolicyAwareAttributes();
}
