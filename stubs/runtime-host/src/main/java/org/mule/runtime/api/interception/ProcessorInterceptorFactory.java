// Stand-in for the runtime host's processor interceptor factory.
package org.mule.runtime.api.interception;

public interface ProcessorInterceptorFactory {

  ProcessorInterceptor get();
}
