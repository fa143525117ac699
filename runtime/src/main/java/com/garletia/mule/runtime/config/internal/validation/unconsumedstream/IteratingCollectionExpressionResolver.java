package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import org.mule.runtime.ast.api.ComponentAst;

/**
 * Extracts the iterating collection binding expression from a component that carries a
 * {@link org.mule.sdk.api.metadata.ChainInputMetadataContext}-backed metadata resolver (i.e. iterating
 * scopes/operations).
 */
@FunctionalInterface
interface IteratingCollectionExpressionResolver {

  /**
   * Resolve the iterating collection expression for the given component, or {@code null} if none can be determined.
   *
   * @param scopeAst the component AST
   * @return the binding expression, or {@code null}
   */
  String resolve(ComponentAst scopeAst);
}
