/*
 * Declares a JAX-WS web service contract with a single greet operation taking a name.
 */
package com.garletia.mule.example.security;

import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;

@WebService
public interface Greeter {

    /**
     * Both the result and the parameter map to a message element called "name".
     */
    @WebResult(name = "name")
    String greet(@WebParam(name = "name") String name);
    
}
