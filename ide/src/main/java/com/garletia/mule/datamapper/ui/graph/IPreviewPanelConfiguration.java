/*
 * Per-format preview support: it builds an input object from a file and a test classpath, creates
 * an output object, shows the result through a viewer provider and EventBus, and supplies file
 * selector settings.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.preview.IPreviewPanelComponentProvider;

import java.io.File;
import java.net.URL;

import org.mule.tooling.utils.eventbus.EventBus;

public interface IPreviewPanelConfiguration {

  /**
   * Declared to throw any Exception, so callers must handle every checked failure.
   */
  public Object createInputObject(File inputFile, URL[] testClasspath) throws Exception;

  public Object createOutputObject();

  public void showResult(Object input, IPreviewPanelComponentProvider inputViewer, IMappingFormatProperties outMappingFormat, EventBus aEventBus);

  public IFileSelectorConfiguration createFileSelectorConfiguration();

}
