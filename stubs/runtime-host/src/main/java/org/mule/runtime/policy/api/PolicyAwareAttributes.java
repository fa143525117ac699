// Stand-in for the runtime host's set of request attributes a policy's pointcut needs to see.
package org.mule.runtime.policy.api;

import java.util.Set;
import java.util.regex.Pattern;

public interface PolicyAwareAttributes {

  boolean requires(Enum<?> attribute);

  Set<String> getHeaders();

  Set<Pattern> getRequestPathPatterns();

  PolicyAwareAttributes merge(PolicyAwareAttributes other);
}
