package com.garletia.mule.framework.api.tooling.value;

import com.garletia.mule.framework.api.extension.config.ConfigurationHandler;

import java.util.Map;
import java.util.Optional;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.meta.model.parameter.ParameterModel;
import org.mule.runtime.api.meta.model.parameter.ValueProviderModel;
import org.mule.runtime.api.parameterization.ComponentParameterization;
import org.mule.runtime.api.util.Pair;
import org.mule.runtime.api.value.ValueResult;

/**
 * {@link ValueProviderSession} is a type that is able to resolve values about a specific
 * parameter/component combination
 */
@Experimental
@NoImplement
public interface ValueProviderSession extends AutoCloseable {

  /**
   * @return the {@link ValueProviderModel} for all the parameters that declare it.
   */
  Map<Pair<String, ParameterModel>, ValueProviderModel> getValueProviderModels();

  /**
   * Resolves the values for the given parameter, component parameterization and configuration
   *
   * @return resolution result with values.
   */
  ValueResult resolveValues(String parameterName, ComponentParameterization componentParameterization,
                            Optional<ConfigurationHandler> connection);

  /**
   * Resolves the values for the given parameter, component parameterization and configuration name
   *
   * @return resolution result with values.
   */
  ValueResult resolveValues(String parameterName, ComponentParameterization componentParameterization,
                            String configurationName);

}
