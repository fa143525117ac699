package com.garletia.mule.framework.api.extension.operation.fluent;

import com.garletia.mule.framework.api.extension.command.ComponentCommand;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Extends {@link ComponentCommand} with operation execution specific behaviour.
 */
@NoImplement
@Experimental
public interface OperationCommand extends ComponentCommand<OperationCommand> {

  /**
   * The name of the operation to execute.
   *
   * @param operationName name of the operation to execute.
   * @return this instance.
   */
  OperationCommand operation(String operationName);
}
