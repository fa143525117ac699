/*
 * Base for core extensions that start only when the license grants the gateway feature. initialise
 * validates the entitlement, then runs the subclass hook, and records success in extensionLoaded
 * for callers to query. onlineMode reports whether the platform client configuration leaves
 * offline mode off.
 */
package com.garletia.mule.runtime.gw.extension;

import com.garletia.mule.runtime.core.api.util.license.LicenseUtils;
import com.garletia.mule.runtime.core.api.util.license.MuleLicenseException;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.exception.GatewayConfigurationException;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;

import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.artifact.api.classloader.ArtifactClassLoader;
import org.mule.runtime.module.deployment.api.DeploymentListener;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A base class that implements the Java Core Extension Interface.
 * Provides support for a license check.
 */
public abstract class GatewayEntitledCoreExtension implements DeploymentListener, MuleCoreExtension {

  private static final Logger LOGGER = LoggerFactory.getLogger(GatewayEntitledCoreExtension.class);
  /**
   * Stays false when the license check fails, so subclasses can test it before doing work.
   */
  private boolean extensionLoaded;

  protected ArtifactClassLoader containerClassLoader;
  /**
   * Built when the extension object is constructed, before initialise runs.
   */
  private PlatformClientConfiguration platformClientConfiguration = new GatewayConfiguration().platformClient();

  @Override
  public void initialise() throws InitialisationException {
    try {
      // The check comes before the hook, so initialiseCoreExtension never runs without the
      // entitlement.
      GatewayEntitlementCheck.checkGatewayEntitlement(LicenseUtils.getLicenseKey("mule-ee"));
      initialiseCoreExtension();
      this.extensionLoaded = true;
    } catch (MuleLicenseException e) {
      // A missing entitlement is not fatal: the extension just stays unloaded.
      LOGGER.debug("Error initialising core extension {}. {}", getName(), ExceptionDescriptor.errorMessage(e));
    } catch (Exception e) {
      // Any other failure, including one thrown by initialiseCoreExtension, aborts startup wrapped
      // as an InitialisationException.
      throw new InitialisationException(e, this);
    }
  }

  public boolean extensionLoaded() {
    return extensionLoaded;
  }

  public boolean onlineMode() {
    try {
      return !platformClientConfiguration.isOfflineModeEnabled();
    } catch (GatewayConfigurationException ex) {
      LOGGER.debug("Error decrypting credentials, will continue in offline mode.", ex);
      // A configuration error while reading the setting is treated as offline, so callers get
      // false instead of an exception.
      return false;
    }
  }

  /**
   * Runs only after the entitlement check passes; a MuleLicenseException it throws is logged at
   * debug level and leaves the extension unloaded.
   */
  protected abstract void initialiseCoreExtension();

  @Override
  public void setContainerClassLoader(ArtifactClassLoader artifactClassLoader) {
    this.containerClassLoader = artifactClassLoader;
  }
}
