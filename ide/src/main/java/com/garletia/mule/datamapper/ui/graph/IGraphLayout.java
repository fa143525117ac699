/*
 * Supplies draw2d Point positions for reader, reformat, writer, simple gather and simple copy
 * nodes; only the reformat position takes an int argument.
 */
package com.garletia.mule.datamapper.ui.graph;

import org.eclipse.draw2d.geometry.Point;

public interface IGraphLayout {

  public abstract Point getReaderLocation();

  public abstract Point getReformatLocation(int useTable);

  public abstract Point getWriterLocation();

  public abstract Point getSimpleGather();

  public abstract Point getSimpleCopy();

}
