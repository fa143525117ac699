/*
 * Supplies what a data-mapper run needs: classpath URLs, a runtime class loader, the payload,
 * named input arguments and the apps directory.
 */
package com.garletia.mule.datamapper.ui.graph.service;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;

public interface DataMapperExecutionConfiguration {

    URL[] getClassPath();

    URLClassLoader getRuntimeClassloader();

    Object getPayload();

    Map<String, Object> getInputArguments();

    String getAppsDirectory();
}
