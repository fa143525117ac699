/*
 * Declares one method that supplies a string id, so lambdas and method references can implement
 * it.
 */
package com.garletia.mule.debugger.server;

public interface IdProvider {

    String getId();
}
