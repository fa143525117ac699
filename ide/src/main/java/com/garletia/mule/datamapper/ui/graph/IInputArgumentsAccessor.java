/*
 * Exposes the InputArgument entries as a List and declares no way to change them.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import java.util.List;

public interface IInputArgumentsAccessor {

  public abstract List<InputArgument> getArguments();

}
