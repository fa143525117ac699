// Stand-in for the runtime host type org.mule.runtime.api.config.MuleRuntimeFeature: called members only.
package org.mule.runtime.api.config;

public enum MuleRuntimeFeature implements Feature {
  ENABLE_REPEATABLE_STREAMING_BYTES_EAGER_READ,
  BATCH_FIXED_AGGREGATOR_TRANSACTION_RECORD_BUFFER,
  DISABLE_EXCEPTIONS_IN_BATCH_RECORDS,
  ENFORCE_EXPRESSION_VALIDATION
}
