package com.garletia.service.oauth.internal.platform;

import static java.util.Collections.emptyMap;
import static java.util.Collections.unmodifiableMap;

import java.util.LinkedHashMap;
import java.util.Map;

import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;

/**
 * A copy of a connection descriptor that cannot be changed.
 */
public final class ImmutablePlatformManagedConnectionDescriptor implements PlatformManagedConnectionDescriptor {

  private final String id;
  private final String uri;
  private final String displayName;
  private final Map<String, Object> parameters;

  public ImmutablePlatformManagedConnectionDescriptor(PlatformManagedConnectionDescriptor descriptor) {
    this.id = descriptor.getId();
    this.uri = descriptor.getUri();
    this.displayName = descriptor.getDisplayName();
    // A null parameter map becomes an empty one. Otherwise the entries are copied in their order,
    // so later changes to the source map do not show here, though the values themselves are
    // shared.
    this.parameters = descriptor.getParameters() == null ? emptyMap()
        : unmodifiableMap(new LinkedHashMap<>(descriptor.getParameters()));
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public String getUri() {
    return uri;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  @Override
  public Map<String, Object> getParameters() {
    return parameters;
  }
}
