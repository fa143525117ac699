package com.garletia.mule.runtime.plugin.factory;

/**
 * Name, description, current value and dynamism of a plugin property.
 */
public class PluginPropertyDescriptor {

  private String name;
  private String description;
  /**
   * The property's toString at discovery time, or null when the property is null.
   */
  private String value;
  /**
   * When false, a changed value takes effect only after the plugin restarts.
   */
  private boolean dynamic;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  public boolean isDynamic() {
    return dynamic;
  }

  public void setDynamic(boolean dynamic) {
    this.dynamic = dynamic;
  }
}
