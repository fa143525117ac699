// Stand-in for the runtime host's source interceptor factory.
package org.mule.runtime.api.interception;

public interface SourceInterceptorFactory {

  SourceInterceptor get();
}
