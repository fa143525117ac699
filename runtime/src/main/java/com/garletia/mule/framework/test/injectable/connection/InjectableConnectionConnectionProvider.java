/*
 * A connection provider, under the alias "injectable", that creates bare InjectableConnection
 * instances and checks them. connect() sets no expression language, so validation passes only if
 * the setter runs after connect().
 */
package com.garletia.mule.framework.test.injectable.connection;

import org.mule.runtime.api.connection.ConnectionProvider;
import org.mule.runtime.api.connection.ConnectionValidationResult;
import org.mule.runtime.extension.api.annotation.Alias;

@Alias("injectable")
public class InjectableConnectionConnectionProvider implements ConnectionProvider<InjectableConnection> {

  @Override
  public InjectableConnection connect() {
    return new InjectableConnection();
  }

  @Override
  public void disconnect(InjectableConnection connection) {

  }

  @Override
  public ConnectionValidationResult validate(InjectableConnection connection) {

    // An uninjected connection throws here rather than returning a failure result.
    connection.validate();
    return ConnectionValidationResult.success();

  }
}
