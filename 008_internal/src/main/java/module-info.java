/**
 * Declares the license module, which reads the Mule runtime, extension, license and
 * troubleshooting APIs plus boot and licensing libraries, and registers the validator wrapper and
 * the license info provider as service implementations.
 */
module com.garletia.mule.runtime.license {

  requires org.mule.runtime.api;
  requires org.mule.runtime.core;
  requires org.mule.runtime.extensions.api;
  requires org.mule.runtime.license.api;
  requires org.mule.runtime.troubleshooting;

  requires com.garletia.mule.boot;
  requires com.garletia.mule.boot.license;
  requires com.garletia.licm;
  requires org.apache.commons.codec;
  requires org.apache.commons.io;
  requires org.apache.commons.lang3;

  // Loading LicenseValidator as a service yields the wrapper, which picks the real validator from
  // system properties.
  provides org.mule.runtime.module.license.api.LicenseValidator
      with com.garletia.mule.runtime.module.license.internal.EeLicenseValidatorWrapper;
  provides org.mule.runtime.module.troubleshooting.api.license.LicenseInfoProvider
      with com.garletia.mule.runtime.module.license.internal.troubleshooting.EnterpriseLicenseInfoProvider;
}
