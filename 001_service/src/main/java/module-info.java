/**
 * Declares the module and exports its service package only to the Mule runtime service module.
 */
module com.garletia.anypoint.gw.service.events.collector {
  requires com.garletia.anypoint.gw.events.collector.api;
  requires org.mule.runtime.api;
  requires com.garletia.anypoint.gw.api;

  exports com.garletia.mule.gateway.events.collector.service to org.mule.runtime.service;
}
