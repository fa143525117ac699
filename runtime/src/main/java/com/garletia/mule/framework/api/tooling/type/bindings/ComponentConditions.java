package com.garletia.mule.framework.api.tooling.type.bindings;

import java.util.List;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.metadata.resolving.MetadataFailure;

/**
 * Pre and post binding conditions for one component, with the failures found while checking them;
 * isSuccessful reports whether that failure list is empty.
 */
@NoImplement
public interface ComponentConditions {

  /**
   * All pre conditions for component
   *
   * @return a list of {@link BindingCondition}
   */
  List<BindingCondition> getPreConditions();

  /**
   * All post conditions for component
   *
   * @return a list of {@link BindingCondition}
   */
  List<BindingCondition> getPostConditions();

  /**
   * Returns true if there are no failures for this component
   */
  boolean isSuccessful();

  /**
   * Gets the failures of a component
   */
  List<MetadataFailure> getFailures();

}
