package com.garletia.mule.runtime.gw.example;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.await;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.service.DefaultApiService;
import com.garletia.mule.runtime.gw.example.GatewayDeploymentExample.Host;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySet;
import com.garletia.mule.runtime.gw.policies.deployment.DefaultPolicyDeployer;
import com.garletia.mule.runtime.gw.policies.factory.DefaultPolicyFactory;
import com.garletia.mule.runtime.gw.policies.factory.PolicyConfigurationSanitizer;
import com.garletia.mule.runtime.gw.policies.factory.PolicyParametrizationFactory;
import com.garletia.mule.runtime.gw.policies.notification.PolicyNotificationListenerSuppliers;
import com.garletia.mule.runtime.gw.policies.service.DefaultMultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.policies.service.DefaultPolicySetDeploymentService;
import com.garletia.mule.runtime.gw.policies.service.DefaultTransactionalPolicyDeploymentService;
import com.garletia.mule.runtime.gw.policies.store.DefaultPolicyStore;
import com.garletia.mule.runtime.gw.policies.store.EncryptedPropertiesSerializer;
import com.garletia.mule.runtime.gw.policies.store.PolicyTemplateStore;
import com.garletia.mule.runtime.gw.policies.template.provider.FileSystemPolicyTemplateProvider;
import com.garletia.mule.runtime.gw.policies.template.provider.GatewayPolicyTemplateDescriptorFactory;
import com.garletia.mule.runtime.gw.policies.template.resolver.HandlebarsPolicyTemplateResolver;
import com.garletia.mule.runtime.gw.retry.BackoffRunnableRetrierFactory;

import apiplatform.standin.ApiPlatformStandIn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.mule.runtime.core.api.policy.PolicyParametrization;

/**
 * Does the host's part for the gateway's policies: starts the API platform stand-in on 127.0.0.1 with a rate-limiting
 * policy template, builds the policy set deployment chain the way the gateway does (platform client at
 * -Danypoint.platform.base_uri, template store under mule.home, the API service that finds API 1 in application
 * "orders-api", deployed as {@link GatewayDeploymentExample}'s host does), applies a policy set with the given limit to
 * API 1, prints what the application's policy manager received, then applies an empty set.
 *
 * Arguments: limit (default 10)
 */
public class GatewayPoliciesExample {

  public static void main(String[] args) throws Exception {
    ApiKey apiKey = new ApiKey(1L);
    PolicyTemplateKey template = new PolicyTemplateKey("org.example", "rate-limiting", "1.0.0");
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      // Set before the GatewayConfiguration below is built, so its platform client reaches this
      // platform.
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      // Registered under the same key the policy below names, so the factory can fetch the
      // template jar from the platform.
      platform.registerPolicyTemplate(template.getGroupId(), template.getAssetId(), template.getVersion(), templateJar(),
                                      "id: rate-limiting\nconfiguration:\n  - propertyName: limit\n    type: int\n"
                                          .getBytes(StandardCharsets.UTF_8));

      GatewayConfiguration configuration = new GatewayConfiguration();
      DefaultPolicyStore store = new DefaultPolicyStore(new EncryptedPropertiesSerializer());
      DefaultPolicyDeploymentTracker tracker = new DefaultPolicyDeploymentTracker();
      // The factory gets the template through the platform client and the template store, resolves
      // its {{limit}}, and sanitizes the configuration.
      DefaultPolicyFactory factory = new DefaultPolicyFactory(new HandlebarsPolicyTemplateResolver(),
                                                              new FileSystemPolicyTemplateProvider(new ApiPlatformClient(configuration
                                                                  .platformClient()), new GatewayPolicyTemplateDescriptorFactory(),
                                                                                                   new PolicyTemplateStore()),
                                                              new PolicyConfigurationSanitizer(true));
      Host host = new Host();
      // The API service is added as a deployment listener before the deployment, so it learns that
      // orders-api carries API 1. Without it, the policy set has no application to go to.
      DefaultApiService apiService = new DefaultApiService(host);
      host.addDeploymentListener(apiService);
      // The awaits below poll this same map for the applied and removed policy.
      Map<String, PolicyParametrization> applied = host.deploy("orders-api", apiKey).getPolicies();
      BackoffRunnableRetrierFactory retriers = new BackoffRunnableRetrierFactory(configuration);
      // The chain runs set service, then per-API multiplexing, then transactional deployment, then
      // deployer. The tracker and store are the same instances at every level, so each level sees
      // the others' state.
      DefaultPolicySetDeploymentService service =
          new DefaultPolicySetDeploymentService(retriers.policySetDeploymentServiceRetrier(),
                                                new DefaultMultiplexingPolicyDeploymentService(apiService, tracker,
                                                                                               new DefaultTransactionalPolicyDeploymentService(tracker,
                                                                                                                                               store,
                                                                                                                                               factory,
                                                                                                                                               new DefaultPolicyDeployer(store,
                                                                                                                                                                         new PolicyNotificationListenerSuppliers(),
                                                                                                                                                                         new PolicyParametrizationFactory()))),
                                                tracker, store, new PolicyTemplateStore(), apiService, new ReentrantLock());

      // A non-numeric limit throws NumberFormatException.
      int limit = args.length > 0 ? Integer.parseInt(args[0]) : 10;
      // Policy id 1, version 1, order 1, applied to GET requests on paths matching /orders/.*.
      PolicyDefinition policy = new PolicyDefinition("1", "1", template, apiKey,
                                                     singletonList(new HttpResourcePointcut("/orders/.*", "GET")), 1,
                                                     new PolicyConfiguration(Map.of("limit", limit)));
      service.policiesForApi(apiKey, new PolicySet(singletonList(policy), PolicySet.PolicySetOrigin.PLATFORM));
      await(() -> !applied.isEmpty());
      for (PolicyParametrization parametrization : applied.values()) {
        // The printed file shows the policy's configuration as the policy manager received it.
        System.out.println("Policy " + parametrization.getId() + " applied, configuration:\n"
            + new String(Files.readAllBytes(parametrization.getConfig().toPath()), StandardCharsets.UTF_8));
      }
      // An empty set from the platform removes the policy applied above. The await ends when the
      // map is empty.
      service.policiesForApi(apiKey, new PolicySet(emptyList(), PolicySet.PolicySetOrigin.PLATFORM));
      await(applied::isEmpty);
      System.out.println("Policies applied after the empty set: " + applied.keySet());
      // Shows the requests the platform got, including any fetch of the template jar.
      System.out.println("Platform requests: " + platform.requests());
      retriers.dispose();
    }
  }

  /**
   * A policy template jar built for Mule 4.1.0 whose template.xml sets a rate limit.
   */
  public static byte[] templateJar() throws IOException {
    // The template's {{limit}} is filled from the policy configuration's "limit".
    return templateJar("rate-limiting", "<policy><rate-limit limit=\"{{limit}}\"/></policy>");
  }

  /**
   * A policy template jar built for Mule 4.1.0 with the given name and template.xml.
   */
  public static byte[] templateJar(String name, String template) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // toByteArray runs after the zip stream is closed, because closing writes the archive's
    // central directory. Bytes read inside the try would be an incomplete zip.
    try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
      zip.putNextEntry(new ZipEntry("META-INF/mule-artifact/mule-artifact.json"));
      // The name goes into the JSON unescaped, so it must not contain quotes or backslashes.
      zip.write(("{\"name\": \"" + name + "\", \"minMuleVersion\": \"4.1.0\"}").getBytes(StandardCharsets.UTF_8));
      // Starting the next entry ends the descriptor entry.
      zip.putNextEntry(new ZipEntry("template.xml"));
      zip.write(template.getBytes(StandardCharsets.UTF_8));
    }
    return bytes.toByteArray();
  }
}
