// Stand-in for the runtime host's policy pointcut parameters: the component a request goes through.
package org.mule.runtime.policy.api;

public class PolicyPointcutParameters {
}
