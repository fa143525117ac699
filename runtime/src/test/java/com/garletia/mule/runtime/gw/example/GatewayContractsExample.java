package com.garletia.mule.runtime.gw.example;

import static java.util.Collections.emptyList;

import com.garletia.mule.gateway.service.ContractServiceProvider;
import com.garletia.mule.runtime.gw.api.ApiContracts;
import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.contract.tier.SingleTier;
import com.garletia.mule.runtime.gw.api.contract.tier.Tier;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.service.ContractService;
import com.garletia.mule.runtime.gw.model.contracts.ApiContractsFactory;
import com.garletia.mule.runtime.gw.model.contracts.repository.MapDBContractRepository;

import java.util.Collections;
import java.util.Optional;

/**
 * Does the host's part for the gateway's contracts: says what the api-gateway license check answers, then, from just
 * behind it, keeps the contract of application "client-1" (secret "s3cret") with API 1 in the contract repository under
 * mule.home (encrypted when -Danypoint.platform.encryption_key is set) and asks the contract service whether the given
 * client id and secret may call the API.
 *
 * Arguments: clientId clientSecret
 */
public class GatewayContractsExample {

  public static void main(String[] args) throws Exception {
    // The license check's answer is only printed. Everything below runs whatever it says.
    GatewayLicenseCheck.print();

    ApiKey api = new ApiKey(1L);
    ApiContracts contracts = ApiContractsFactory.create(api, emptyList());
    // The contracts are initialised before they get their first contract.
    contracts.initialise();
    contracts.updateContracts(Collections.singletonList(Contract.builder()
        .withClient(Client.builder().withId("client-1").withSecret("s3cret").withName("example app").build())
        .withSla(new Sla(1, new Tier[] {new SingleTier(100, 60000L)}))
        .build()));

    ContractService service = (ContractService) new ContractServiceProvider().getServiceDefinition().getService();
    // The supplier answers only for API 1. Any other key gets no contracts.
    service.contractSupplier(key -> key.equals(api) ? Optional.of(contracts) : Optional.empty());
    try {
      // Both arguments are required. A refused id or secret comes back as
      // ForbiddenClientException.
      Client client = service.contracts(api).validate(args[0], args[1]);
      System.out.println("Client " + client.id() + " may call API " + api + " under SLA "
          + service.contracts(api).sla(client.id()).id());
    } catch (ForbiddenClientException e) {
      System.out.println("Client " + args[0] + " may not call API " + api + ": " + e.getMessage());
    } finally {
      // Runs on every exit path, including when validate throws something other than
      // ForbiddenClientException.
      new MapDBContractRepository().dispose();
    }
  }
}
