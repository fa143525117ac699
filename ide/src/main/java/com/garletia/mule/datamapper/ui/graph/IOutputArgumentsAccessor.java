/*
 * Lists, adds and removes OutputArgument entries; unlike IInputArgumentHandler, removal returns
 * nothing.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.List;

public interface IOutputArgumentsAccessor {

  public List<OutputArgument> getArguments();

  public void addArgument(OutputArgument newFlowOutputArgument);

  public void removeArgument(OutputArgument argument);

}
