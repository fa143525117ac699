/*
 * Builds the Mule PolicyParametrization that applies one policy definition to one API
 * implementation. Its id joins the policy name and flow name. The pointcut limits the policy to
 * HTTP components of that flow, optionally further limited to the HDP path and to the definition's
 * resource pointcuts. The default parameters carry the encrypted properties file path, the API id
 * and the WSDL endpoint flag.
 */
package com.garletia.mule.runtime.gw.policies.factory;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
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
     * Matches any of the nine standard HTTP method names, so the HDP path pointcut restricts by
     * path only.
     */
    private static final String METHOD_REGEX = "GET|POST|PUT|PATCH|DELETE|OPTIONS|HEAD|TRACE|CONNECT";

    public PolicyParametrization create(PolicyDefinition policyDefinition,
                                        ApiImplementation implementation,
                                        File policyConfigFile,
                                        File encryptedPropertiesFile,
                                        List<NotificationListener> notificationListeners) {

        Map<String, String> defaultParameters = createDefaultParameters(implementation, policyDefinition, encryptedPropertiesFile);
        PolicyPointcut effectivePointcut = createEffectivePointcut(policyDefinition, implementation);
        // For example, policy "rate-limit" on flow "main-flow" gets the id "rate-limit-main-flow".
        String name = buildParametrizationId(policyDefinition.getName(), implementation);

        // The policy order comes straight from the definition.
        return new PolicyParametrization(name,
                                         effectivePointcut,
                                         policyDefinition.getOrder(),
                                         defaultParameters,
                                         policyConfigFile,
                                         notificationListeners);

    }

    public String buildParametrizationId(String policyName, ApiImplementation implementation) {
        return policyName + "-" + implementation.getFlow().getName();
    }

    private Map<String, String> createDefaultParameters(ApiImplementation implementation, PolicyDefinition policyDefinition, File encryptedPropertiesFile) {
        policyDefinition.getConfigurationData().getConfiguration().getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT);
        // Uses the configured isWsdlEndpoint value, converted with toString, or "false" when the
        // key is absent.
        String wsdlConfiguration = policyDefinition.getConfigurationData().getConfiguration().getOrDefault(IS_WSDL_ENDPOINT, IS_WSDL_ENDPOINT_DEFAULT).toString();
        // ImmutableMap.Builder throws on duplicate keys. getEncryptedProperties only ever adds
        // encryptedPropertiesFile, so it cannot collide with apiId or isWsdlEndpoint.
        return new ImmutableMap.Builder<String, String>()
                .putAll(getEncryptedProperties(encryptedPropertiesFile))
                .put(API_ID, implementation.getApiKey().id().toString())
                .put(IS_WSDL_ENDPOINT, wsdlConfiguration)
                .build();
    }

    private PolicyPointcut createEffectivePointcut(PolicyDefinition policyDefinition, ApiImplementation implementation) {
        String flowName = implementation.getFlow().getName();
        ApiPointcutAdapter apiPointcutAdapter = new ApiPointcutAdapter(flowName);
        List<HttpResourcePointcut> resourcePointcuts = policyDefinition.getHttpResourcePointcuts();
        // The base pointcut requires both the API's flow and an HTTP component, and also the HDP
        // path when the implementation has one.
        CompositePointcut pointcut = applyHdpPointcutIfNeeded(
                CompositePointcut.and(apiPointcutAdapter, new IsHttpComponentPointcut()), implementation);

        // Without resource pointcuts, the policy covers every request that matches the base
        // pointcut.
        if (resourcePointcuts.isEmpty()) {
            LOGGER.debug("There were no resource pointcuts defined for policy {}. It will be applied to {}", policyDefinition.getName(), flowName);
            return pointcut;
        }

        // The resource pointcuts are OR-ed, so any one of them may match, and the result is AND-ed
        // with the base pointcut.
        return CompositePointcut.and(pointcut, CompositePointcut.or(Lists.newArrayList(resourcePointcuts)));
    }

    private CompositePointcut applyHdpPointcutIfNeeded(CompositePointcut pointcut, ApiImplementation implementation) {
        return implementation.getHdpPath()
                .map(path -> {
                    // For example, path "orders" gives "/orders(/.*)?", which matches "/orders"
                    // and "/orders/123" but not "/ordersx".
                    final String pathRegex = String.format("/%s(/.*)?", path);
                    return CompositePointcut.and(pointcut,
                            new HttpResourcePointcut(pathRegex, METHOD_REGEX));
                })
                .orElse(pointcut);
    }

    private Map<String, String> getEncryptedProperties(File encryptedProperties) {
        Map<String, String> parameters = new HashMap<>();

        // A null file leaves the map empty, so the parameter is left out instead of being set to
        // null.
        Optional.ofNullable(encryptedProperties).map(File::getAbsolutePath)
                .ifPresent(absolutePath -> parameters.put(PARAMETER_ENCRYPTED_PROPERTIES_FILE, absolutePath));

        return parameters;
    }

}
