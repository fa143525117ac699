// Stand-in for the runtime host type org.mule.runtime.config.internal.validation.CoreValidationsProvider: called members only.
package org.mule.runtime.config.internal.validation;

import java.util.Optional;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.config.MuleRuntimeFeature;
import org.mule.runtime.ast.api.validation.Validation;
public final class CoreValidationsProvider {
  private CoreValidationsProvider() {}
  /** Invalid expressions fail the deployment when the feature is on, else they are warned about. */
  public static Validation.Level getExpressionSyntacticValidationErrorLevel(Optional<FeatureFlaggingService> featureFlaggingService) {
    return featureFlaggingService.map(ffs -> ffs.isEnabled(MuleRuntimeFeature.ENFORCE_EXPRESSION_VALIDATION)).orElse(false)
        ? Validation.Level.ERROR
        : Validation.Level.WARN;
  }
}
