package com.garletia.mule.runtime.gw.api;

import com.garletia.mule.runtime.gw.api.client.Client;
import com.garletia.mule.runtime.gw.api.contract.Contract;
import com.garletia.mule.runtime.gw.api.contract.Sla;
import com.garletia.mule.runtime.gw.api.exception.ForbiddenClientException;

import java.util.List;

/**
 * The contracts of one API: which clients may call it and under which SLA.
 */
public interface ApiContracts {

  /**
   * Does nothing by default, so implementations that need no setup need not override it.
   */
  default void initialise() {}

  ApiContracts updateContracts(List<Contract> contracts);

  ApiContracts updateSlas(List<Sla> slas);

  /**
   * The SLA of a client whose id and secret are valid for this API.
   */
  Sla sla(Client client) throws ForbiddenClientException;

  /**
   * Takes only the id, so no secret is checked here.
   */
  Sla sla(String clientId) throws ForbiddenClientException;

  /**
   * The client with this id and secret, when it has a contract with this API.
   */
  Client validate(String clientId, String clientSecret) throws ForbiddenClientException;

  /**
   * Takes only the id, so no secret is checked here.
   */
  Client validate(String clientId) throws ForbiddenClientException;

  List<Contract> contracts();

  boolean contractsLoaded();

  void dispose();
}
