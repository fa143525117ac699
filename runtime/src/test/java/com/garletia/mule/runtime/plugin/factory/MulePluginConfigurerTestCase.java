/*
 * Tests MulePluginConfigurer, which takes a map of string values and applies it to a plugin
 * through its setters. A mocked ConfigurableMulePlugin supplies a setTestProperty(int) setter.
 * With it, the tests show "777" converted to the int 777, a non-numeric value rejected with
 * InvalidPropertyValueException, and an unknown name leaving the setter uncalled.
 */
package com.garletia.mule.runtime.plugin.factory;

import static java.util.Collections.singletonMap;
import static org.hamcrest.core.IsEqual.equalTo;
import static org.junit.Assert.assertThat;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;
import com.garletia.mule.runtime.plugin.InvalidPropertyValueException;

import java.util.Map;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class MulePluginConfigurerTestCase extends AbstractMuleTestCase {

  private MulePluginConfigurer pluginConfigurer;

  @Test
  public void setsValidPropertyValue() throws Exception {
    ConfigurableMulePlugin plugin = mock(ConfigurableMulePlugin.class);
    doAnswer(invocation -> {
      // Checks that the argument is already an Integer equal to 777, not the string, at the moment
      // of the call.
      assertThat(invocation.getArguments()[0], equalTo(777));
      return null;
    }).when(plugin).setTestProperty(anyInt());
    Map<String, String> properties = singletonMap("testProperty", "777");
    pluginConfigurer = new MulePluginConfigurer(plugin);
    pluginConfigurer.configure(properties);
    verify(plugin).setTestProperty(777);
  }

  @Test(expected = InvalidPropertyValueException.class)
  public void throwsExceptionOnInvalidPropertyValue() throws Exception {
    MulePlugin plugin = mock(ConfigurableMulePlugin.class);
    pluginConfigurer = new MulePluginConfigurer(plugin);
    pluginConfigurer.configure(singletonMap("testProperty", "foo"));
  }

  @Test
  public void throwsExceptionOnInvalidPropertyName() throws Exception {
    ConfigurableMulePlugin plugin = mock(ConfigurableMulePlugin.class);
    pluginConfigurer = new MulePluginConfigurer(plugin);
    // No exception is expected, so an unknown name is to be skipped rather than fail the whole
    // configure call.
    pluginConfigurer.configure(singletonMap("invalidProperty", "777"));
    verify(plugin, never()).setTestProperty(777);
  }

  /**
   * Gives the mock a setter that the configurer can reach under the name testProperty, so the call
   * can be recorded and verified.
   */
  public interface ConfigurableMulePlugin extends MulePlugin {

    public void setTestProperty(int value);
  }

}
