package com.garletia.mule.framework.api.tooling.sample.data;

import com.garletia.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Optional;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.sampledata.SampleDataResult;

/**
 * The {@link SampleDataSession} is used to retrieve sample data for an
 * {@link Extension}s. This session keeps track of all the operations executed
 * to avoid unnecessary extension executions and also will perform clean up
 * operations.
 */
@NoImplement
public interface SampleDataSession extends AutoCloseable {

  /**
   * Get sample data for the given parameterized element
   * 
   * @param parameterization the parameterized element
   */
  SampleDataResult getSampleData(ComponentParameterization parameterization, Optional<ConfigurationHandler> configHandler);

  /**
   * Same lookup as the overload above, but the configuration is named rather than passed as a
   * handler, so the session must resolve that name itself before retrieving sample data.
   */
  SampleDataResult getSampleData(ComponentParameterization parameterization, String configurationName);
}
