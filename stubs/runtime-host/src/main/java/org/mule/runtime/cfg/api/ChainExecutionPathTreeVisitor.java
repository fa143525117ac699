// Stand-in for the runtime host type org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor: called members only.
package org.mule.runtime.cfg.api;

import org.mule.runtime.api.message.ErrorType;
public interface ChainExecutionPathTreeVisitor {
  void visitSource(ChainExecutionPathTree source);
  void visitSimpleOperation(ChainExecutionPathTree operation);
  void visitReferencedOperation(ChainExecutionPathTree operation);
  void finishReferencedOperation(ChainExecutionPathTree operation);
  boolean visitScope(ChainExecutionPathTree scope);
  void scopeFinished(ChainExecutionPathTree scope);
  boolean visitRouter(ChainExecutionPathTree router);
  boolean innerRouteStarted(ChainExecutionPathTree innerChain);
  void innerRouteFinished(ChainExecutionPathTree innerChain);
  void routerFinished(ChainExecutionPathTree router);
  void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType);
  boolean errorHandlerStarted(ChainExecutionPathTree handler);
  void errorHandlerFinished(ChainExecutionPathTree handler);
  void errorHandlerPropagationComplete(ChainExecutionPathTree handler);
  void chainInterruptedWithError(ChainExecutionPathTree chain);
}
