package com.garletia.mule.runtime.gw.extension;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;

import org.junit.Test;

/**
 * Without a license entitled to the api-gateway feature, a gateway core extension stays unloaded and its own
 * initialisation never runs.
 */
public class GatewayEntitledCoreExtensionLicenseTestCase {

  @Test
  public void refusedWithoutLicense() throws Exception {
    RecordingExtension extension = new RecordingExtension();

    // No license is set up here, so the entitlement check must refuse before the subclass hook is
    // called.
    extension.initialise();

    assertThat(extension.extensionLoaded(), is(false));
    // Only the override sets this flag, so false proves initialiseCoreExtension never ran.
    assertThat(extension.initialised, is(false));
  }

  private static class RecordingExtension extends GatewayEntitledCoreExtension {

    private boolean initialised;

    @Override
    protected void initialiseCoreExtension() {
      initialised = true;
    }

    @Override
    public String getName() {
      return "recording";
    }

    /**
     * The lifecycle methods are left empty because only initialisation is recorded.
     */
    @Override
    public void start() {}

    @Override
    public void stop() {}

    @Override
    public void dispose() {}
  }
}
