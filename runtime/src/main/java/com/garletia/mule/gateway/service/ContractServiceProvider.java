/*
 * Registers the contract service with the Mule service runtime, pairing the ContractService
 * interface with a new ContractServiceImplementation each time a definition is requested.
 */
package com.garletia.mule.gateway.service;

import com.garletia.mule.runtime.gw.api.service.ContractService;

import org.mule.runtime.api.service.ServiceDefinition;
import org.mule.runtime.api.service.ServiceProvider;

public class ContractServiceProvider implements ServiceProvider {

    @Override
    public ServiceDefinition getServiceDefinition() {
        return new ServiceDefinition(ContractService.class, new ContractServiceImplementation());
    }

}
