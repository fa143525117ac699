/*
 * Tests that ServerPluginDescriptor.setClassName rejects both a null and an empty class name with
 * an IllegalArgumentException whose message mentions className.
 */
package com.garletia.mule.runtime.plugin.factory;

import static org.junit.Assert.assertThat;
import static org.junit.Assert.fail;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import org.junit.Test;
import org.junit.matchers.JUnitMatchers;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@Feature("Server plugins")
@Story("Artifact descriptors")
public class ServerPluginDescriptorTestCase extends AbstractMuleTestCase {

  /**
   * JUnit 4 creates a new instance for each test, so every test starts with a fresh descriptor.
   */
  private ServerPluginDescriptor descriptor = new ServerPluginDescriptor("plugin");

  @Test
  public void validatesNullClassName() throws Exception {
    try {
      descriptor.setClassName(null);
      fail("Able to set a null value in className field");
    } catch (IllegalArgumentException e) {
      // Only the field name is checked in the message, not its full wording.
      assertThat(e.getMessage(), JUnitMatchers.containsString("className"));
    }
  }

  @Test
  public void validatesEmptyClassName() throws Exception {
    try {
      descriptor.setClassName("");
      fail("Able to set an empty value in className field");
    } catch (IllegalArgumentException e) {
      assertThat(e.getMessage(), JUnitMatchers.containsString("className"));
    }
  }

}
