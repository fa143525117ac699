package com.garletia.mule.framework.api.tooling.type.propagation;

import java.util.concurrent.CompletableFuture;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Executes the propagation of types to a given execution chain.
 */
@Experimental
@NoImplement
public interface TypePropagationSession extends AutoCloseable {

  /**
   * Propagates the types to all operations in the execution chain defined in the
   * given request.
   */
  CompletableFuture<TypePropagationResult> resolveAndPropagateTypes(TypePropagationRequest request);

}
