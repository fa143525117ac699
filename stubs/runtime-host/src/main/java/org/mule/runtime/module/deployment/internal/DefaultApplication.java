// Stand-in for the host deployed application.
package org.mule.runtime.module.deployment.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.internal.construct.DefaultFlow;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/**
 * A deployed application: its registry and flows, and the policies applied to it (kept by its policy manager). It is
 * its own component locator: the flows and their scheduler sources. It has no domain, and its class loader is the one
 * it was deployed with.
 */
public class DefaultApplication implements Application, ConfigurationComponentLocator {

  private final String name;
  private final SimpleRegistry registry;
  private final List<DefaultFlow> flows = new ArrayList<>();
  private final Map<String, PolicyParametrization> policies = new ConcurrentHashMap<>();
  private final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();

  public DefaultApplication(String name, SimpleRegistry registry) {
    this.name = name;
    this.registry = registry;
  }

  @Override
  public String getArtifactName() {
    return name;
  }

  @Override
  public Registry getRegistry() {
    return registry;
  }

  @Override
  public ApplicationPolicyManager getPolicyManager() {
    return new ApplicationPolicyManager() {

      @Override
      public void addPolicy(PolicyTemplateDescriptor descriptor, PolicyParametrization parametrization) {
        policies.put(parametrization.getId(), parametrization);
      }

      @Override
      public boolean removePolicy(String parametrizedPolicyId) {
        return parametrizedPolicyId != null && policies.remove(parametrizedPolicyId) != null;
      }
    };
  }

  /** The policies applied to the application, by id. */
  public Map<String, PolicyParametrization> getPolicies() {
    return policies;
  }

  @Override
  public ArtifactClassLoader getArtifactClassLoader() {
    return () -> classLoader;
  }

  @Override
  public Domain getDomain() {
    // Always null in this stub, unlike the runtime, where every application belongs to a domain,
    // the default one when it names none.
    return null;
  }

  public List<DefaultFlow> getFlows() {
    return flows;
  }

  public DefaultFlow getFlow(String flowName) {
    return flows.stream().filter(flow -> flow.getName().equals(flowName)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No flow " + flowName + " in " + name));
  }

  private List<Component> components() {
    List<Component> components = new ArrayList<>();
    for (DefaultFlow flow : flows) {
      components.add(flow);
      if (flow.getSource() != null) {
        components.add((Component) flow.getSource());
      }
    }
    return components;
  }

  @Override
  public Optional<Component> find(Location location) {
    return components().stream().filter(component -> component.getLocation().getLocation().equals(location.toString()))
        .findFirst();
  }

  @Override
  public List<Component> find(ComponentIdentifier componentIdentifier) {
    return components().stream()
        .filter(component -> component.getLocation().getComponentIdentifier().getIdentifier().equals(componentIdentifier))
        .collect(Collectors.toList());
  }

  @Override
  public List<ComponentLocation> findAllLocations() {
    return components().stream().map(Component::getLocation).collect(Collectors.toList());
  }
}
