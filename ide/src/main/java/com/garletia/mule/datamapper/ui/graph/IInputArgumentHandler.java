/*
 * Adds and removes InputArgument entries; removal reports its outcome as a boolean, while adding
 * returns nothing.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

public interface IInputArgumentHandler {

  void addArgument(InputArgument inputArgument);

  boolean removeArgument(InputArgument inputArgument);

}
