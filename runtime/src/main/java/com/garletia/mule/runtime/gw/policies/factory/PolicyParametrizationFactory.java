/*
 * Builds the Mule PolicyParametrization that attaches one policy to one API implementation. It
 * bundles a string parameter map, a pointcut deciding which requests the policy applies to, a
 * name, the policy order, the config file and the listeners. create drives the work.
 * createDefaultParameters collects the parameters. createEffectivePointcut combines flow, HTTP, an
 * optional high-density-proxy header and resource conditions. buildParametrizationId picks the
 * name format through a feature flag keyed on the template's minimum Mule version.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.config.ApiGatewayFeature;
import com.garletia.mule.runtime.gw.flagging.DefaultFeatureFlagging;
import com.garletia.mule.runtime.gw.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.Policy;
import com.garletia.mule.runtime.gw.policies.pointcut.ApiPointcutAdapter;
import com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.EffectiveHttpResourcePointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.FullPathExtractor;
import com.garletia.mule.runtime.gw.policies.pointcut.HttpHeaderPointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.IsHttpComponentPointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.MaskedPathExtractor;
import com.garletia.mule.runtime.gw.policies.pointcut.PolicyPointcutParametersPathExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.meta.MuleVersion;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.policy.api.PolicyPointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyParametrizationFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolicyParametrizationFactory.class);

  private static final String PARAMETER_ENCRYPTED_PROPERTIES_FILE = "encryptedPropertiesFile";
  private static final String API_ID = "apiId";
  private static final String IS_WSDL_ENDPOINT = "isWsdlEndpoint";
  private static final String IS_POLICY_REORDER = "isPolicyReorder";
  private static final String IS_SILENT_DEPLOY = "isSilentDeploy";

  private static final String IS_WSDL_ENDPOINT_DEFAULT = Boolean.FALSE.toString();

  /**
   * Each factory instance creates its own proxy configuration and feature flagging.
   */
  private final HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();
  private final DefaultFeatureFlagging featureFlagging = new DefaultFeatureFlagging();

  /**
   * isPolicyReorder must be non-null, because it is unboxed when passed to
   * createDefaultParameters.
   */
  public PolicyParametrization create(Policy policy,
                                      ApiImplementation implementation,
                                      File policyConfigFile,
                                      File encryptedPropertiesFile,
                                      Boolean isPolicyReorder,
                                      List<NotificationListener> notificationListeners) {
    Map<String, String> defaultParameters = createDefaultParameters(implementation, policy.getPolicyDefinition(), encryptedPropertiesFile, isPolicyReorder);
    PolicyPointcut effectivePointcut = createEffectivePointcut(policy.getPolicyDefinition(), implementation);
    String name = buildParametrizationId(policy, implementation);
    return new PolicyParametrization(name, effectivePointcut, policy.getPolicyDefinition().getOrder(),
        defaultParameters, policyConfigFile, notificationListeners);
  }

  private Map<String, String> createDefaultParameters(final ApiImplementation implementation,
                                                      final PolicyDefinition policyDefinition,
                                                      final File encryptedPropertiesFile,
                                                      boolean isPolicyReorder) {
    final Object isWsdl = policyDefinition.getConfigurationData().getConfiguration().getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT);
    // The value stored under isWsdlEndpoint is converted to text with toString, and defaults to
    // "false" when the key is absent. For example, a Boolean true becomes "true".
    final String wsdlConfiguration = policyDefinition.getConfigurationData().getConfiguration().getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT).toString();
    // ImmutableMap.Builder.build rejects duplicate keys. This works here because the
    // encrypted-file key, apiId and isWsdlEndpoint are distinct constants.
    final ImmutableMap.Builder<String, String> builder = new ImmutableMap.Builder<String, String>()
             .putAll(getEncryptedProperties(encryptedPropertiesFile))
             .put(API_ID, implementation.getApiKey().id().toString())
             .put(IS_WSDL_ENDPOINT, wsdlConfiguration);

    // The reorder flag is added only when true. When false, the key is absent rather than set to
    // "false".
    if (isPolicyReorder) {
      builder.put(IS_POLICY_REORDER, Boolean.TRUE.toString());
    }
    return builder.build();
  }

  public String buildParametrizationId(Policy policy, ApiImplementation apiImplementation) {
    MuleVersion policyMMVersion = policy.getPolicyTemplate().getTemplateDescriptor().getMinMuleVersion();
    PolicyDefinition policyDefinition = policy.getPolicyDefinition();
    // If the feature is enabled for the template's minimum Mule version, the current id format is
    // used; otherwise the legacy format is used.
    if (this.featureFlagging.isEnabled(ApiGatewayFeature.KEEP_DEFAULT_POLICY_FORMAT, policyMMVersion)) {
      return policyDefinition.getParametrizationId(apiImplementation);
    } else {
      return policyDefinition.getLegacyParametrizationId(apiImplementation);
    }
  }

  private PolicyPointcut createEffectivePointcut(final PolicyDefinition policyDefinition,
                                                 final ApiImplementation implementation) {
    final String flowName = implementation.getFlow().getName();

    final ApiPointcutAdapter apiPointcutAdapter = new ApiPointcutAdapter(policyDefinition.getName(), flowName);

    // Base condition: the request must belong to the implementation's flow and pass through an
    // HTTP component. Each part is labelled with the policy name.
    CompositePointcut pointcut = CompositePointcut.and(apiPointcutAdapter,
      new IsHttpComponentPointcut(policyDefinition.getName()));

    // For high-density-proxy implementations, a header condition may be ANDed onto the base.
    if (implementation.isHdp()) {
      pointcut = applyHdpPointcut(policyDefinition.getName(), pointcut, implementation);
    }

    // With no resource pointcuts, the policy applies to every request matching the base condition,
    // including the header condition when it was added.
    if (policyDefinition.getHttpResourcePointcuts().isEmpty()) {
      LOGGER.debug("There are no resource pointcuts defined for policy {}. It will be applied to flow {}", policyDefinition.getName(), flowName);
      return pointcut;
    }

    // Masked extraction is used when the implementation ignores the base path at resource level,
    // and full extraction otherwise. One extractor is shared by all resource pointcuts.
    PolicyPointcutParametersPathExtractor pathExtractor = implementation.isIgnoreBasePathOnResourceLevel() ? new MaskedPathExtractor() : new FullPathExtractor();

    List<EffectiveHttpResourcePointcut> resourcePointcuts = policyDefinition.getHttpResourcePointcuts()
      .stream()
      .map(httpResourcePointcut -> new EffectiveHttpResourcePointcut(policyDefinition.getName(), httpResourcePointcut.getPath(), httpResourcePointcut.getMethod(), pathExtractor))
      .collect(Collectors.toList());

    // The final shape is base AND (resource1 OR resource2 ...). With two resource pointcuts, a
    // request must satisfy the base condition and match at least one path/method pair.
    return CompositePointcut.and(pointcut, CompositePointcut.or(Lists.newArrayList(resourcePointcuts)));
  }

  /**
   * Returns the given pointcut unchanged when getHdpService is empty. Otherwise it ANDs on a
   * header pointcut built from the configured HDP header name and the service.
   */
  private CompositePointcut applyHdpPointcut(String policyName, CompositePointcut pointcut, ApiImplementation implementation) {
    return implementation.getHdpService()
      .map(service -> {
        HttpHeaderPointcut headerPointcut = new HttpHeaderPointcut(policyName,
          hdpConfiguration.getHdpServiceHeader(), service);
        LOGGER.debug("Injecting header pointcut {} for service {}", headerPointcut.toString(), service);
        return CompositePointcut.and(pointcut, headerPointcut);
      }).orElse(pointcut);
  }

  /**
   * A null file yields an empty map, so no encryptedPropertiesFile parameter is added. Otherwise
   * the map holds a single entry with the file's absolute path.
   */
  private Map<String, String> getEncryptedProperties(File encryptedProperties) {
    final Map<String, String> parameters = new HashMap<>();

    Optional.ofNullable(encryptedProperties)
      .map(File::getAbsolutePath)
      .ifPresent(absolutePath -> parameters.put(PARAMETER_ENCRYPTED_PROPERTIES_FILE, absolutePath));
    return parameters;
  }

}
