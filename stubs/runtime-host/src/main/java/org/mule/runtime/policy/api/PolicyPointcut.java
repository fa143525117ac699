// Stand-in for the runtime host's policy pointcut: decides whether a policy applies to a request.
package org.mule.runtime.policy.api;

@FunctionalInterface
public interface PolicyPointcut {

  boolean matches(PolicyPointcutParameters parameters);
}
