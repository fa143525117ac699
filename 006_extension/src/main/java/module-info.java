/**
 * Declares a module that exports only the public extension package and registers two service
 * implementations for the Java service loader: one supplies the runtime extension model, the other
 * supplies component building definitions.
 */
module com.garletia.mule.runtime.http.policy {
  requires org.mule.runtime.core;
  requires org.mule.runtime.dsl.api;
  requires org.mule.runtime.extension.model;

  requires com.garletia.mule.runtime.ee.extension.model;

  exports com.garletia.mule.runtime.http.policy.api.extension;
  provides org.mule.runtime.core.api.extension.provider.RuntimeExtensionModelProvider
      with com.garletia.mule.runtime.http.policy.api.extension.HttpPolicyEeRuntimeExtensionModelProvider;
  // The building definition provider sits in an internal package that is not exported, so the
  // runtime reaches it only through this service registration.
  provides org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider
      with org.mule.runtime.http.policy.internal.HttpPolicyBuildingDefinitionProvider;
}
