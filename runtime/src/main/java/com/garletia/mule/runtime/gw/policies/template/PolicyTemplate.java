package com.garletia.mule.runtime.gw.policies.template;

import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.model.PolicySpecification;

import java.io.File;

import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;

/**
 * A downloaded policy template: its jar, its YAML specification and the descriptor the runtime applies it with.
 */
public class PolicyTemplate {

  /**
   * Used to identify the template in resolver error messages.
   */
  private final PolicyTemplateKey key;
  /**
   * The resolver reads this file as UTF-8 Handlebars source on every resolve.
   */
  private final File templateFile;
  private final PolicySpecification policySpecification;
  private final PolicyTemplateDescriptor templateDescriptor;

  /**
   * Stores the arguments as given, with no null or consistency checks.
   */
  public PolicyTemplate(PolicyTemplateKey key, File templateFile, PolicySpecification policySpecification,
                        PolicyTemplateDescriptor templateDescriptor) {
    this.key = key;
    this.templateFile = templateFile;
    this.policySpecification = policySpecification;
    this.templateDescriptor = templateDescriptor;
  }

  public PolicyTemplateKey getKey() {
    return key;
  }

  public File getTemplateFile() {
    return templateFile;
  }

  public PolicySpecification getPolicySpecification() {
    return policySpecification;
  }

  public PolicyTemplateDescriptor getTemplateDescriptor() {
    return templateDescriptor;
  }
}
