/*
 * Checks that loading a configuration whose batch job gives a literal value for jobInstanceId
 * fails with a ConfigurationException. The message must name the static value and say that an
 * expression is required. The extension list is widened so that the batch elements in the XML can
 * be parsed at all.
 */
package com.garletia.mule.runtime.module.batch;

import com.garletia.mule.runtime.core.api.extension.provider.MuleEeExtensionModelProvider;
import com.garletia.mule.runtime.module.batch.api.extension.provider.BatchExtensionModelProvider;

import java.util.ArrayList;
import java.util.List;

import org.hamcrest.Matchers;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.functional.junit4.AbstractConfigurationFailuresTestCase;
import org.mule.runtime.api.meta.model.ExtensionModel;
import org.mule.runtime.core.api.config.ConfigurationException;

public class BatchInvalidJobInstanceIdTestCase extends AbstractConfigurationFailuresTestCase {

  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  @Test
  public void constantJobInstanceIdExpression() throws Exception {
    // The expectation has to be set before the configuration is loaded, because the failure is
    // thrown from that call.
    expectedException.expect(ConfigurationException.class);
    expectedException
        .expectMessage(Matchers
            .containsString("A static value ('fail me') was given for parameter 'jobInstanceId' but it requires an expression"));
    loadConfiguration("batch-invalid-job-instance-id-config.xml");
  }


  /**
   * Keeps the base extensions and adds the EE and batch models; without the batch model the
   * failure would not come from the jobInstanceId check.
   */
  @Override
  protected List<ExtensionModel> getRequiredExtensions() {
    List<ExtensionModel> extensions = new ArrayList<>();
    extensions.addAll(super.getRequiredExtensions());
    extensions.add(MuleEeExtensionModelProvider.getExtensionModel());
    extensions.add(BatchExtensionModelProvider.getExtensionModel());
    return extensions;
  }

}
