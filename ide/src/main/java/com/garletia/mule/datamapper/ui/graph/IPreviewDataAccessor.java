/*
 * Keeps a preview's test file path and a map from input argument name to a temporary file path;
 * the map can be replaced whole or changed one entry at a time.
 */
package com.garletia.mule.datamapper.ui.graph;

import java.util.Map;

public interface IPreviewDataAccessor {

  String getTestFilePath();

  void setTestFilePath(String filePath);

  Map<String, String> getMockedInputArguments();

  void addMockedInputArguments(String argumentName, String tmpFile);

  void removeMockedInputArguments(String argumentName);

  void setMockedInputArguments(Map<String, String> mappOfInputArguments);

}
