/*
 * Tests that MulePluginPropertyDiscoverer finds fields annotated with @PluginProperty on a plugin,
 * including inherited ones. Two nested classes form a chain: SuperConfigurableMulePlugin extends
 * ConfigurableMulePlugin, which extends SimpleMulePlugin. Each class adds one annotated field.
 * Each test wraps an instance and checks the count, names and descriptions of the returned
 * descriptors.
 */
package com.garletia.mule.runtime.plugin.factory;

import static org.hamcrest.CoreMatchers.equalTo;
import static org.junit.Assert.assertThat;

import com.garletia.mule.runtime.plugin.PluginProperty;
import com.garletia.mule.runtime.plugin.SimpleMulePlugin;

import java.util.List;

import org.junit.Test;
import org.mule.tck.size.SmallTest;

@SmallTest
public class MulePluginPropertyDiscovererTestCase {

  /**
   * Declares testProperty2 and inherits testProperty1, so discovery must walk the superclass chain
   * to report two properties.
   */
  public static class SuperConfigurableMulePlugin extends ConfigurableMulePlugin {

    @PluginProperty(description = "Just another property")
    private String testProperty2;


    public String getTestProperty2() {
      return testProperty2;
    }

    public void setTestProperty2(String testProperty2) {
      this.testProperty2 = testProperty2;
    }
  }

  public static class ConfigurableMulePlugin extends SimpleMulePlugin  {

    /**
     * No description is given here, so the descriptor is expected to report an empty string.
     */
    @PluginProperty
    private int testProperty1;


    public int getTestProperty1() {
      return testProperty1;
    }

    public void setTestProperty1(int testProperty) {
      this.testProperty1 = testProperty;
    }
  }


  @Test
  public void findsNoProperty() throws Exception {
    MulePluginPropertyDiscoverer propertyDiscoverer = new MulePluginPropertyDiscoverer(new SimpleMulePlugin());

    List<PluginPropertyDescriptor> properties = propertyDiscoverer.discoverProperties();

    // SimpleMulePlugin declares no annotated field, so the result is an empty list, not null.
    assertThat(properties.size(), equalTo(0));
  }

  @Test
  public void findsProperty() throws Exception {
    MulePluginPropertyDiscoverer propertyDiscoverer = new MulePluginPropertyDiscoverer(new ConfigurableMulePlugin());

    List<PluginPropertyDescriptor> properties = propertyDiscoverer.discoverProperties();

    assertThat(properties.size(), equalTo(1));
    PluginPropertyDescriptor property = properties.get(0);
    assertThat(property.getName(), equalTo("testProperty1"));
    assertThat(property.getDescription(), equalTo(""));
  }

  @Test
  public void findsInheritedProperty() throws Exception {
    MulePluginPropertyDiscoverer propertyDiscoverer = new MulePluginPropertyDiscoverer(new SuperConfigurableMulePlugin());

    List<PluginPropertyDescriptor> properties = propertyDiscoverer.discoverProperties();

    // Order is checked: the subclass field comes first (index 0) and the superclass field second
    // (index 1).
    assertThat(properties.size(), equalTo(2));
    PluginPropertyDescriptor property = properties.get(0);
    assertThat(property.getName(), equalTo("testProperty2"));
    assertThat(property.getDescription(), equalTo("Just another property"));

    property = properties.get(1);
    assertThat(property.getName(), equalTo("testProperty1"));
    assertThat(property.getDescription(), equalTo(""));
  }
}
