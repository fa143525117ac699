/*
 * Builds the enterprise validation list for an artifact. It holds three resource-existence checks,
 * six syntax checks that are added only when an expression language was injected, and an
 * unconsumed-stream check. get reads the class loader field at call time and hands it to every
 * resource check, so setArtifactRegionClassLoader must run first to take effect. The syntax checks
 * come in pairs for each resource kind: one reports ERROR-severity findings at a level resolved
 * through the core provider, and the other reports WARNING-severity findings at a fixed WARN
 * level.
 */
package com.garletia.mule.runtime.config.internal.validation;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.el.ExpressionLanguage;
import org.mule.runtime.api.el.validation.Severity;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationsProvider;
import org.mule.runtime.config.internal.validation.CoreValidationsProvider;
import org.mule.runtime.config.internal.validation.ast.ChainExecutionPathTreeFactoryProvider;
import com.garletia.mule.runtime.config.internal.validation.unconsumedstream.UnconsumedStreamValidation;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;

/**
 * This class provides all the enterprise validations
 *
 */
public class EeValidationsProvider implements ValidationsProvider {

  /**
   * Stays null until setArtifactRegionClassLoader is called, and every resource check built by get
   * receives this value as it stands.
   */
  private ClassLoader artifactRegionClassLoader;
  /**
   * Passed to the core provider to resolve the error level; the supplier defers that lookup until
   * a validation asks for its level.
   */
  @Inject
  private final Optional<FeatureFlaggingService> featureFlaggingService = Optional.empty();

  @Inject
  private ExpressionLanguage expressionLanguage;

  /**
   * Both optionals go to UnconsumedStreamValidation as they are, even when empty.
   */
  @Inject
  private Optional<ChainExecutionPathTreeFactoryProvider> cfgProvider = Optional.empty();

  @Inject
  private Optional<ExpressionLanguageMetadataService> expressionLanguageMetadataService = Optional.empty();

  @Override
  public List<Validation> get() {
    // A mutable copy is needed because Arrays.asList is fixed-size and would reject the adds
    // below.
    final List<Validation> validations = new ArrayList<>(Arrays.asList(
                                                                       new EeTransformSetPayloadResourceExist(artifactRegionClassLoader),
                                                                       new EeTransformSetAttributesResourceExist(artifactRegionClassLoader),
                                                                       new EeTransformSetVariablesResourceExist(artifactRegionClassLoader)));
    // Without an expression language the six syntax checks are skipped, so the list has 4 entries
    // instead of 10.
    if (expressionLanguage != null) {
      // The ERROR-severity check for payload resources gets its level through a supplier that
      // calls the core provider with the feature flags.
      validations
          .add(new EeTransformSetPayloadResourceSyntacticallyValidErrors(artifactRegionClassLoader,
                                                                         expressionLanguage,
                                                                         () -> CoreValidationsProvider
                                                                             .getExpressionSyntacticValidationErrorLevel(featureFlaggingService),
                                                                         Severity.ERROR));
      // This second check on the same payload resources covers WARNING-severity findings and
      // always reports at WARN.
      validations.add(new EeTransformSetPayloadResourceSyntacticallyValidErrors(artifactRegionClassLoader, expressionLanguage,
                                                                                () -> Validation.Level.WARN, Severity.WARNING));
      validations
          .add(new EeTransformSetAttributesResourceSyntacticallyValidErrors(artifactRegionClassLoader,
                                                                            expressionLanguage,
                                                                            () -> CoreValidationsProvider
                                                                                .getExpressionSyntacticValidationErrorLevel(featureFlaggingService),
                                                                            Severity.ERROR));
      validations.add(new EeTransformSetAttributesResourceSyntacticallyValidErrors(artifactRegionClassLoader, expressionLanguage,
                                                                                   () -> Validation.Level.WARN, Severity.WARNING));
      validations
          .add(new EeTransformSetVariablesResourceSyntacticallyValidErrors(artifactRegionClassLoader,
                                                                           expressionLanguage,
                                                                           () -> CoreValidationsProvider
                                                                               .getExpressionSyntacticValidationErrorLevel(featureFlaggingService),
                                                                           Severity.ERROR));
      validations.add(new EeTransformSetVariablesResourceSyntacticallyValidErrors(artifactRegionClassLoader, expressionLanguage,
                                                                                  () -> Validation.Level.WARN, Severity.WARNING));
    }
    // This check is added in every case, as the last entry.
    validations.add(new UnconsumedStreamValidation(cfgProvider, expressionLanguageMetadataService));
    return validations;
  }

  /**
   * Each get call builds new validations, so changing the loader affects only lists built
   * afterwards.
   */
  @Override
  public void setArtifactRegionClassLoader(ClassLoader artifactRegionClassLoader) {
    this.artifactRegionClassLoader = artifactRegionClassLoader;
  }

}
