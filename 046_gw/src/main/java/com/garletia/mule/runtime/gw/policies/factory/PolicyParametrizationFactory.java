/*
 * Turns a policy definition and the API implementation it targets into a runtime policy
 * parametrization. create combines three derived pieces: default parameters handed to the policy,
 * a pointcut that decides which requests the policy sees, and an id built from the policy and flow
 * names. The definition's order and the config file pass through unchanged. The pointcut always
 * narrows to the implementation's flow and HTTP components, then adds a header check for
 * high-density proxy services and an any-of check over the definition's resource pointcuts.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import static com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut.and;
import static com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut.or;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.policy.HttpHeaderPointcut;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.config.HighDensityProxyConfiguration;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.pointcut.ApiPointcutAdapter;
import com.garletia.mule.runtime.gw.policies.pointcut.CompositePointcut;
import com.garletia.mule.runtime.gw.policies.pointcut.IsHttpComponentPointcut;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.api.policy.PolicyPointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolicyParametrizationFactory {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolicyParametrizationFactory.class);
  private static final String PARAMETER_ENCRYPTED_PROPERTIES_FILE = "encryptedPropertiesFile";
  private static final String API_ID = "apiId";
  private static final String IS_WSDL_ENDPOINT = "isWsdlEndpoint";
  private static final String IS_WSDL_ENDPOINT_DEFAULT = "false";
  /**
   * Supplies the header name that the high-density proxy pointcut matches on, and each factory
   * makes its own instance.
   */
  private final HighDensityProxyConfiguration hdpConfiguration = new HighDensityProxyConfiguration();

  public PolicyParametrization create(PolicyDefinition policyDefinition,
                                      ApiImplementation implementation,
                                      File policyConfigFile,
                                      File encryptedPropertiesFile,
                                      List<NotificationListener> notificationEnabledProcessors) {
    Map<String, String> defaultParameters =
        createDefaultParameters(implementation, policyDefinition, encryptedPropertiesFile);
    PolicyPointcut effectivePointcut = createEffectivePointcut(policyDefinition, implementation);
    String name = buildParametrizationId(policyDefinition.getName(), implementation);
    return new PolicyParametrization(name, effectivePointcut,
                                     policyDefinition.getOrder(), defaultParameters,
                                     policyConfigFile, notificationEnabledProcessors);
  }

  /**
   * Joins the policy name and the flow name with a dash, so "rate-limiting" on flow "orders-flow"
   * gives "rate-limiting-orders-flow".
   */
  public String buildParametrizationId(String policyName, ApiImplementation implementation) {
    return policyName + "-" + implementation.getFlow().getName();
  }

  private Map<String, String> createDefaultParameters(ApiImplementation implementation,
                                                      PolicyDefinition policyDefinition,
                                                      File encryptedPropertiesFile) {
    policyDefinition.getConfigurationData().getConfiguration()
        .getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT);
    // Takes the configured isWsdlEndpoint value as a string, falling back to "false" when the key
    // is absent.
    final String wsdlConfiguration = policyDefinition.getConfigurationData().getConfiguration()
        .getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT).toString();
    // The map always holds apiId and isWsdlEndpoint, and holds encryptedPropertiesFile only when a
    // file was given. These keys are distinct, which matters because the builder rejects duplicate
    // keys.
    return new ImmutableMap.Builder<String, String>()
        .putAll(getEncryptedProperties(encryptedPropertiesFile))
        .put(API_ID, implementation.getApiKey().id().toString())
        .put(IS_WSDL_ENDPOINT, wsdlConfiguration)
        .build();
  }

  private PolicyPointcut createEffectivePointcut(PolicyDefinition policyDefinition,
                                                 ApiImplementation implementation) {
    final String flowName = implementation.getFlow().getName();
    ApiPointcutAdapter apiPointcutAdapter = new ApiPointcutAdapter(flowName);
    final List<HttpResourcePointcut> resourcePointcuts = policyDefinition.getHttpResourcePointcuts();
    // Base condition: the request must reach this implementation's flow through an HTTP component.
    CompositePointcut pointcut = and(apiPointcutAdapter, new IsHttpComponentPointcut());
    if (implementation.isHdp()) {
      pointcut = applyHdpPointcut(pointcut, implementation);
    }
    // With no resource pointcuts, the policy covers the whole flow instead of matching nothing.
    if (resourcePointcuts.isEmpty()) {
      LOGGER.debug(
          "There were no resource pointcuts defined for policy {}. It will be applied to {}",
          policyDefinition.getName(), flowName);
      return pointcut;
    }
    // Resource pointcuts are ORed, so one match is enough: with resource pointcuts A and B, a
    // request matching only B passes as long as the base condition also holds.
    return and(pointcut, or(Lists.newArrayList(resourcePointcuts)));
  }

  private CompositePointcut applyHdpPointcut(CompositePointcut pointcut,
                                             ApiImplementation implementation) {
    // create calls this only after isHdp, so the service is present here; the orElse branch would
    // return the pointcut unchanged if it were not.
    return implementation.getHdpService()
        .map(s -> {
          final HttpHeaderPointcut headerPointcut =
              new HttpHeaderPointcut(hdpConfiguration.getHdpServiceHeader(), s);
          LOGGER.debug("Injecting header pointcut {} for service {}",
              headerPointcut.toString(), s);
          return and(pointcut, headerPointcut);
        }).orElse(pointcut);
  }

  private Map<String, String> getEncryptedProperties(File encryptedProperties) {
    final Map<String, String> parameters = new HashMap<>();
    // A null file adds nothing; otherwise its absolute path is stored under
    // encryptedPropertiesFile.
    Optional.ofNullable(encryptedProperties)
        .map(File::getAbsolutePath)
        .ifPresent(e -> parameters.put(PARAMETER_ENCRYPTED_PROPERTIES_FILE, e));
    return parameters;
  }
}
