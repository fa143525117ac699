package com.garletia.mule.runtime.gw.example;

import com.garletia.mule.runtime.gw.extension.GatewayEntitledCoreExtension;

import org.mule.runtime.api.lifecycle.InitialisationException;

/**
 * The api-gateway license check as the container runs it for a gateway core extension with nothing of its own to do;
 * the examples that start from just behind it print its answer first.
 */
final class GatewayLicenseCheck {

  private GatewayLicenseCheck() {}

  static void print() throws InitialisationException {
    // Every lifecycle method is a no-op, so initialise() runs nothing but the license check.
    GatewayEntitledCoreExtension extension = new GatewayEntitledCoreExtension() {

      @Override
      protected void initialiseCoreExtension() {}

      @Override
      public String getName() {
        return "example";
      }

      @Override
      public void start() {}

      @Override
      public void stop() {}

      @Override
      public void dispose() {}
    };
    extension.initialise();
    // Prints the answer without acting on it.
    System.out.println("api-gateway license check passed: " + extension.extensionLoaded());
  }
}
