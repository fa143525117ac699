// Stand-in for the runtime host's processor parameter seen by an interceptor.
package org.mule.runtime.api.interception;

public interface ProcessorParameterValue {

  String parameterName();

  String providedValue();

  Object resolveValue();
}
