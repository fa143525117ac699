/**
 * Declares the contract service module and exports its service package only to the Mule service
 * runtime.
 */
module com.garletia.anypoint.gw.service.contracts {

  requires com.garletia.anypoint.gw.api;
  requires org.mule.runtime.api;
  requires com.garletia.anypoint.gw.contracts.api;
  requires org.slf4j;
  requires com.google.common;

  exports com.garletia.mule.gateway.service to org.mule.runtime.service;
}
