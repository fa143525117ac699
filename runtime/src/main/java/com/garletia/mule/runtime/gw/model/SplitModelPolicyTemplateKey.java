/*
 * Splits a policy template key whose group id encodes a separate definition key into a definition
 * key and an implementation key; a plain key keeps only an implementation.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplitModelPolicyTemplateKey {
  private static final Pattern SPLIT_MODEL_PATTERN =
      Pattern.compile("#definition#(.*?)#(.*?)#(.*?)#groupId#(.*)");

  private final PolicyTemplateKey definition;
  private final PolicyTemplateKey implementation;

  public static SplitModelPolicyTemplateKey fromExchangeKey(PolicyTemplateKey key) {
    // The whole group id must match. For "#definition#g1#a1#1.0#groupId#g2" with asset "impl" and
    // version "2.0", the definition is (g1, a1, 1.0) and the implementation is (g2, impl, 2.0).
    Matcher matcher = SPLIT_MODEL_PATTERN.matcher(key.getGroupId());
    if (matcher.matches()) {
      PolicyTemplateKey definition =
          new PolicyTemplateKey(matcher.group(1), matcher.group(2), matcher.group(3));
      PolicyTemplateKey implementation =
          new PolicyTemplateKey(matcher.group(4), key.getAssetId(), key.getVersion());
      return new SplitModelPolicyTemplateKey(definition, implementation);
    } else {
      // With no match, definition is null and the key is used unchanged as the implementation.
      return new SplitModelPolicyTemplateKey(null, key);
    }
  }

  public SplitModelPolicyTemplateKey(PolicyTemplateKey definition, PolicyTemplateKey implementation) {
    this.definition = definition;
    this.implementation = implementation;
  }

  public PolicyTemplateKey definition() {
    return definition;
  }

  public PolicyTemplateKey implementation() {
    return implementation;
  }

  public String versionInfo() {
    if (definition == null) {
      // Prints, for example, "version 2.0"; with a definition it prints "definition version 1.0
      // (implementation version 2.0)".
      return String.format("version %s", implementation.getVersion());
    } else {
      return String.format("definition version %s (implementation version %s)",
          definition.getVersion(), implementation.getVersion());
    }
  }
}
