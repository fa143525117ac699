// Stand-in for the runtime host type org.mule.runtime.core.internal.connection.ConnectionHandlerAdapter: called members only.
package org.mule.runtime.core.internal.connection;

import org.mule.runtime.api.connection.ConnectionHandler;
import org.mule.runtime.api.exception.MuleException;
public interface ConnectionHandlerAdapter<T> extends ConnectionHandler<T> {
  void close() throws MuleException;
}
