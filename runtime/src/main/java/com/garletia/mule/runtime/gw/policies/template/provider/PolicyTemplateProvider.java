/*
 * Turns a template key into a PolicyTemplate and caches it per key. provide asks the subclass for
 * the template assets, unzips the JAR into the extracted folder, builds a Mule descriptor from
 * that folder and a policy specification from the YAML file, and stores the result. A cached entry
 * is reused only while its descriptor's root folder still exists on disk.
 */
package com.garletia.mule.runtime.gw.policies.template.provider;

import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.policies.serialization.PolicySpecificationBuilder;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.PolicyTemplate;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;
import com.garletia.mule.runtime.gw.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.slf4j.Logger;

/**
 * Provides policy templates from different sources, including API Platform.
 */
public abstract class PolicyTemplateProvider {

  static final Logger LOGGER = GatewayMuleAppLoggerFactory.getLogger(PolicyTemplateProvider.class);

  private static final String TEMPLATE_FILE_NAME = "template.xml";

  /**
   * Guarded by the monitor of provide, the only method that reads or writes it.
   */
  private final Map<PolicyTemplateKey, PolicyTemplate> policyTemplateMap = new HashMap<>();
  private final GatewayPolicyTemplateDescriptorFactory templateDescriptorFactory;
  protected final PolicyTemplateStore policyTemplateStore;

  public PolicyTemplateProvider(GatewayPolicyTemplateDescriptorFactory templateDescriptorFactory,
                                PolicyTemplateStore policyTemplateStore) {
    this.templateDescriptorFactory = templateDescriptorFactory;
    this.policyTemplateStore = policyTemplateStore;
  }

  /**
   * Synchronized so that two callers asking for the same key do not unzip into the same folder at
   * once.
   */
  public synchronized PolicyTemplate provide(PolicyTemplateKey templateKey) {
    PolicyTemplate policyTemplate = policyTemplateMap.get(templateKey);
    // A cached template whose extracted folder was removed from disk is rebuilt from the assets
    // instead of being returned.
    if (policyTemplate == null || !policyTemplate.getTemplateDescriptor().getRootFolder().exists()) {
      PolicyTemplateAssets templateAssets = getPolicyTemplateAssets(templateKey);
      try {
        FileUtils.unzip(templateAssets.getTemplateJarFile(), templateAssets.getTemplateExtractedJarFolder());
      } catch (IOException e) {
        // Removing the unreadable JAR means the next provide call for this key finds no JAR, which
        // in FileSystemPolicyTemplateProvider triggers a fresh download.
        if (org.apache.commons.io.FileUtils.deleteQuietly(templateAssets.getTemplateJarFile())) {
          LOGGER.debug("Policy template JAR {} was deleted successfully", templateAssets.getTemplateJarFile().getName());
        }
        throw new PolicyTemplateAssetException("Error processing policy template file for " + templateKey.getName(), e);
      }
      PolicyTemplateDescriptor templateDescriptor = templateDescriptorFactory
        .create(templateAssets.getTemplateExtractedJarFolder(), Optional.empty());
      final PolicySpecification policySpecification = new PolicySpecificationBuilder()
        .withFile(templateAssets.getTemplateYamlFile())
        .build();

      // The policy XML is expected at the root of the extracted JAR; for an extracted folder named
      // policy-1 this gives policy-1/template.xml.
      File templateFile = new File(templateAssets.getTemplateExtractedJarFolder(), TEMPLATE_FILE_NAME);
      policyTemplate = new PolicyTemplate(templateKey, templateFile, policySpecification, templateDescriptor);
      policyTemplateMap.put(templateKey, policyTemplate);
    }
    return policyTemplate;
  }

  protected abstract PolicyTemplateAssets getPolicyTemplateAssets(PolicyTemplateKey templateKey);
}
