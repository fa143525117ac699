/*
 * Fills the template store for a template key from the platform client when the store has no JAR
 * for that key. getPolicyTemplateAssets is the hook that PolicyTemplateProvider.provide calls; it
 * goes through getTemplateFiles, which checks the store, fetches the template metadata and then
 * passes the JAR and YAML download links to downloadFiles. Afterwards the JAR path is checked
 * again, so a template whose JAR still does not exist fails there instead of reaching the unzip
 * step.
 */
package com.garletia.mule.runtime.gw.policies.template.provider;

import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.exception.PolicyTemplateAssetException;

import java.io.InputStream;

import org.mule.runtime.api.util.Preconditions;

/**
 * Policy template provider that downloads the template files from an API Platform service.
 */
public class FileSystemPolicyTemplateProvider extends PolicyTemplateProvider {

  private final ApiPlatformClient restClient;

  public FileSystemPolicyTemplateProvider(ApiPlatformClient restClient,
                                          GatewayPolicyTemplateDescriptorFactory templateDescriptorFactory,
                                          PolicyTemplateStore policyTemplateStore) {
    super(templateDescriptorFactory, policyTemplateStore);
    this.restClient = restClient;
  }

  @Override
  protected PolicyTemplateAssets getPolicyTemplateAssets(PolicyTemplateKey templateKey) {
    // The check runs after any download, so it covers both a JAR already in the store and one just
    // written by downloadFiles.
    PolicyTemplateAssets policyTemplateAssets = getTemplateFiles(templateKey);
    Preconditions.checkState(policyTemplateAssets.getTemplateJarFile().exists(),
                             "Could not find policy Jar template " + templateKey.getName());
    return policyTemplateAssets;
  }

  private PolicyTemplateAssets getTemplateFiles(PolicyTemplateKey templateKey) {
    // The assets object is taken from the store before any download and returned unchanged, so its
    // file paths must be the ones storeJar and storeYaml write to for the later existence check to
    // pass.
    PolicyTemplateAssets templateAssets = policyTemplateStore.getTemplateAssets(templateKey);
    if (!templateAssets.getTemplateJarFile().exists()) {
      LOGGER.debug("Policy template {} assets are not present in the runtime. Fetching metadata for assets...", templateKey);
      PolicyTemplateDto template;
      // Any failure of the metadata request, checked or unchecked, is wrapped in
      // PolicyTemplateAssetException naming the template, and nothing is downloaded.
      try {
        template = restClient.getPolicyTemplateMetadata(templateKey);
      } catch (Exception e) {
        throw new PolicyTemplateAssetException("Unexpected error when requesting template metadata for policy " + templateKey
          .getName(), e);
      }
      downloadFiles(templateKey, template.getJarDownloadLink(), template.getYamlDownloadLink());
    }
    return templateAssets;
  }

  /**
   * The JAR is fetched first; if it cannot be saved, the method throws and the YAML is never
   * requested.
   */
  private void downloadFiles(PolicyTemplateKey templateKey, String jarLink, String yamlLink) {
    LOGGER.debug("Starting download of policy template assets {}", templateKey);
    try {
      InputStream inputStream = restClient.downloadTemplateAsset(jarLink);
      policyTemplateStore.storeJar(templateKey, inputStream);
      LOGGER.debug("Policy template jar {} successfully downloaded", templateKey);
    } catch (Exception e) {
      LOGGER.debug("Unable to save jar file from link {} for {}", jarLink, templateKey);
      throw new PolicyTemplateAssetException("Unexpected error trying to download policy template asset " + templateKey.getName(),
                                             e);
    }
    try {
      InputStream inputStream = restClient.downloadTemplateAsset(yamlLink);
      policyTemplateStore.storeYaml(templateKey, inputStream);
      LOGGER.debug("Policy template yaml {} successfully downloaded", templateKey);
    } catch (Exception e) {
      LOGGER.debug("Unable to save yaml file from link {} for {}", yamlLink, templateKey);
    }
  }
}
