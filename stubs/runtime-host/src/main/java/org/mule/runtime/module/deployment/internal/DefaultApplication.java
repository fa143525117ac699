// Stand-in for the host deployed application.
package org.mule.runtime.module.deployment.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.mule.runtime.api.artifact.Registry;
import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.core.internal.construct.DefaultFlow;
import org.mule.runtime.core.internal.registry.SimpleRegistry;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.application.ApplicationPolicyManager;
import org.mule.runtime.deployment.model.api.domain.Domain;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;

/**
 * A deployed application: its registry and flows. It is its own component locator: the flows and their scheduler
 * sources.
 */
public class DefaultApplication implements Application, ConfigurationComponentLocator {

  private final String name;
  private final SimpleRegistry registry;
  private final List<DefaultFlow> flows = new ArrayList<>();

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
    throw new UnsupportedOperationException("A plain flow application has no policy manager");
  }

  @Override
  public ArtifactClassLoader getArtifactClassLoader() {
    throw new UnsupportedOperationException("A plain flow application has no class loader of its own");
  }

  @Override
  public Domain getDomain() {
    throw new UnsupportedOperationException("A plain flow application has no domain");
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
