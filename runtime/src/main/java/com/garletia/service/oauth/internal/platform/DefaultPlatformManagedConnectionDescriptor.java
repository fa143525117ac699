package com.garletia.service.oauth.internal.platform;

import java.util.Map;

import org.mule.runtime.oauth.api.PlatformManagedConnectionDescriptor;

/**
 * A connection descriptor as mapped from the platform's answer.
 */
public class DefaultPlatformManagedConnectionDescriptor implements PlatformManagedConnectionDescriptor {

  /**
   * Mutable and unchecked: any field may be null until set, and the parameters map is stored and
   * returned as given, without a copy.
   */
  private String id;
  private String uri;
  private String displayName;
  private Map<String, Object> parameters;

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  @Override
  public String getUri() {
    return uri;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  @Override
  public String getDisplayName() {
    return displayName;
  }

  public void setDisplayName(String displayName) {
    this.displayName = displayName;
  }

  @Override
  public Map<String, Object> getParameters() {
    return parameters;
  }

  public void setParameters(Map<String, Object> parameters) {
    this.parameters = parameters;
  }
}
