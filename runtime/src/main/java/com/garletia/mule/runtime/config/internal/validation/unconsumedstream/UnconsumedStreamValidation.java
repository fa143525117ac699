/*
 * Reports a warning when a streaming operation or source that needs a connection leaves its stream
 * unconsumed on some execution path. The validation is active only when both optional services are
 * present. validate finds the root container by id and derives a StreamBinding for the payload or
 * the target variable. It then builds a control-flow tree for that container and walks it with
 * StreamConsumptionVisitor. For a sub-flow, the walk runs inside each non-sub-flow top-level
 * component that references it. A failure while building or walking a tree counts as fully
 * consumed, so no warning is raised.
 */
package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.meta.model.ConnectableComponentModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.api.util.FunctionalUtils;
import org.mule.runtime.ast.api.ArtifactAst;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.ast.api.util.ComponentAstPredicatesFactory;
import org.mule.runtime.ast.api.validation.Validation;
import org.mule.runtime.ast.api.validation.ValidationResultItem;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeFactory;
import org.mule.runtime.config.internal.validation.IgnoreOnLazyInit;
import org.mule.runtime.config.internal.validation.ast.ChainExecutionPathTreeFactoryProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validates that streaming operation results are fully consumed (or explicitly closed) in all execution paths. Uses a CFG visitor
 * to check that the target variable (defaulting to payload) is consumed (or explicitly closed) in all paths after the streaming operation.
 */
@IgnoreOnLazyInit
public class UnconsumedStreamValidation implements Validation {

  private static final Logger LOGGER = LoggerFactory.getLogger(UnconsumedStreamValidation.class);

  private final Optional<ChainExecutionPathTreeFactoryProvider> cfgProvider;
  private final Optional<ExpressionLanguageMetadataService> expressionLanguageMetadataService;
  /**
   * Used only by the visitor built in validateInFlow; the package-private constructor lets a
   * different resolver replace the reflective default.
   */
  private final IteratingCollectionExpressionResolver iteratingCollectionResolver;
  /**
   * Fixed at construction: true when either optional is empty, so applicable() rejects every
   * component and validate's unguarded get() calls on both optionals stay unreached as long as the
   * predicate is honoured.
   */
  private final boolean skip;

  public UnconsumedStreamValidation(Optional<ChainExecutionPathTreeFactoryProvider> cfgProvider,
                                    Optional<ExpressionLanguageMetadataService> expressionLanguageMetadataService) {
    this(cfgProvider, expressionLanguageMetadataService, new ReflectiveIteratingCollectionExpressionResolver());
  }

  UnconsumedStreamValidation(Optional<ChainExecutionPathTreeFactoryProvider> cfgProvider,
                             Optional<ExpressionLanguageMetadataService> expressionLanguageMetadataService,
                             IteratingCollectionExpressionResolver iteratingCollectionResolver) {
    this.cfgProvider = cfgProvider;
    this.expressionLanguageMetadataService = expressionLanguageMetadataService;
    this.iteratingCollectionResolver = iteratingCollectionResolver;

    if (cfgProvider.isEmpty() || expressionLanguageMetadataService.isEmpty()) {
      LOGGER.warn("Unconsumed stream validation skipped: cfgProvider={}, expressionLanguageMetadataService={}",
                  cfgProvider.isPresent(), expressionLanguageMetadataService.isPresent());
      this.skip = true;
    } else {
      this.skip = false;
    }
  }

  @Override
  public String getName() {
    return "Streaming operation results are consumed in all paths";
  }

  @Override
  public String getDescription() {
    return "A stream requiring a connection must be fully consumed in all execution paths";
  }

  @Override
  public Level getLevel() {
    return Level.WARN;
  }

  @Override
  public Predicate<List<ComponentAst>> applicable() {
    // The always-false predicate short-circuits the and(), so the component check below never runs
    // while skip is set.
    Predicate<List<ComponentAst>> validationActive = skip ? FunctionalUtils.alwaysFalse() : FunctionalUtils.alwaysTrue();

    return validationActive.and(ComponentAstPredicatesFactory.currentElemement(component -> {
      // Only operations and sources qualify; one without a ConnectableComponentModel is excluded
      // by orElse(false), and the model must both support streaming and require a connection.
      boolean isConnectedOperationOrSource =
          component.getComponentType() == TypedComponentIdentifier.ComponentType.OPERATION
              || component.getComponentType() == TypedComponentIdentifier.ComponentType.SOURCE;
      if (!isConnectedOperationOrSource) {
        return false;
      }
      return component.getModel(ConnectableComponentModel.class)
          .map(model -> model.supportsStreaming() && model.requiresConnection()).orElse(false);
    }));
  }

  @Override
  public Optional<ValidationResultItem> validate(ComponentAst component, ArtifactAst artifact) {
    // Find the containing flow or sub-flow
    String flowName = component.getLocation().getRootContainerName();
    // Matches the root container name against top-level component ids and takes the first match; a
    // component whose root has no matching id is not checked.
    Optional<ComponentAst> flowAst = artifact.topLevelComponentsStream()
        .filter(c -> c.getComponentId().map(flowName::equals).orElse(false))
        .findFirst();

    if (flowAst.isEmpty()) {
      return Optional.empty();
    }

    // A null binding means the operation's targetValue expression already consumes the stream, so
    // there is nothing to track.
    StreamBinding streamBinding = getStreamBinding(component);
    if (streamBinding == null) {
      return Optional.empty();
    }

    // Reached only when both optionals are present, which skip guarantees through applicable().
    ChainExecutionPathTreeFactory cfgFactory = cfgProvider.get().get(artifact);

    // A sub-flow is not analysed on its own tree; it is analysed within the tree of each flow that
    // calls it.
    if (flowAst.get().getComponentType() == TypedComponentIdentifier.ComponentType.SUB_FLOW) {
      return validateInCallerContexts(component, artifact, flowName, streamBinding, cfgFactory);
    }

    ConsumptionResult result = validateInFlow(component, flowAst.get(), streamBinding, cfgFactory);
    // A null caller name leaves the caller-flow entry out of the result data.
    return toValidationResult(component, result, null);
  }

  /**
   * Validates stream consumption within a flow.
   * If the CFG cannot be modelled the check is skipped to avoid false positives.
   */
  private ConsumptionResult validateInFlow(ComponentAst component, ComponentAst flowAst, StreamBinding streamBinding,
                                           ChainExecutionPathTreeFactory cfgFactory) {
    ChainExecutionPathTree flowTree;
    try {
      // Only these three exception types downgrade to a skip; any other exception propagates to
      // the caller of validate.
      flowTree = cfgFactory.generateFor(flowAst);
    } catch (IllegalStateException | IllegalArgumentException | NoSuchElementException e) {
      LOGGER.warn("Skipping unconsumed stream validation for flow '{}': CFG generation failed: {}",
                  flowAst.getComponentId().orElse("unknown"), e.getMessage());
      return ConsumptionResult.allConsumed();
    }

    try {
      // Null when the flow's first child is not a source with a response; the visitor receives it
      // as-is.
      ComponentAst sourceAst = getSourceWithResponse(flowAst).orElse(null);

      StreamConsumptionVisitor visitor = new StreamConsumptionVisitor(component, streamBinding, sourceAst,
                                                                      expressionLanguageMetadataService.get(),
                                                                      iteratingCollectionResolver);
      flowTree.accept(visitor);

      return visitor.getResult();
    } catch (IllegalStateException | IllegalArgumentException | NoSuchElementException e) {
      LOGGER.warn("Skipping unconsumed stream validation for flow '{}': CFG traversal failed: {}",
                  flowAst.getComponentId().orElse("unknown"), e.getMessage());
      return ConsumptionResult.allConsumed();
    }
  }

  /**
   * Validates stream consumption in each caller context of a sub-flow.
   */
  private Optional<ValidationResultItem> validateInCallerContexts(ComponentAst component, ArtifactAst artifact,
                                                                  String subFlowName, StreamBinding streamBinding,
                                                                  ChainExecutionPathTreeFactory cfgFactory) {
    List<ComponentAst> callerFlows = findCallerFlows(artifact, subFlowName);

    // A sub-flow that no flow references yields no warning.
    if (callerFlows.isEmpty()) {
      return Optional.empty();
    }

    // Stops at the first caller where the stream is unconsumed, so at most one caller is reported,
    // following topLevelComponentsStream order.
    for (ComponentAst callerFlow : callerFlows) {
      ConsumptionResult result = validateInFlow(component, callerFlow, streamBinding, cfgFactory);
      if (!result.consumed()) {
        // A caller without an id gives null, which omits the caller-flow key.
        String callerName = callerFlow.getComponentId().orElse(null);
        return toValidationResult(component, result, callerName);
      }
    }

    return Optional.empty();
  }

  private Optional<ValidationResultItem> toValidationResult(ComponentAst component, ConsumptionResult result,
                                                            String callerFlowName) {
    if (result.consumed()) {
      return Optional.empty();
    }

    Map<String, String> additionalData = new HashMap<>();
    if (callerFlowName != null) {
      additionalData.put("caller-flow", callerFlowName);
    }
    // Paths are joined as "identifier @ location" with ", ", e.g. identifiers X and Y at locations
    // L1 and L2 give "X @ L1, Y @ L2".
    if (!result.unconsumedPaths().isEmpty()) {
      additionalData.put("unconsumed-path", result.unconsumedPaths().stream()
          .map(path -> "%s @ %s".formatted(path.getIdentifier(), path.getLocation().getLocation()))
          .reduce((a, b) -> a + ", " + b).orElse(""));
    }

    // The result names only the streaming component itself; the empty list adds no further
    // components.
    return Optional.of(ValidationResultItem.create(
                                                   component,
                                                   Collections.emptyList(),
                                                   this,
                                                   "The stream produced by '%s' is not consumed in all execution paths, holding the connection open unnecessarily."
                                                       .formatted(component.getIdentifier()),
                                                   additionalData));
  }

  /**
   * Finds all top-level components other than sub-flows in the artifact that contain a flow-ref
   * pointing to the given sub-flow name.
   */
  private static List<ComponentAst> findCallerFlows(ArtifactAst artifact, String subFlowName) {
    // Sub-flows are excluded as callers, so a sub-flow reached only through another sub-flow finds
    // no callers and is not reported.
    return artifact.topLevelComponentsStream()
        .filter(topLevel -> topLevel.getComponentType() != TypedComponentIdentifier.ComponentType.SUB_FLOW)
        .filter(topLevel -> referencesSubFlow(topLevel, subFlowName))
        .toList();
  }

  private static boolean referencesSubFlow(ComponentAst flow, String subFlowName) {
    // Searches every descendant, not just direct children, so flow-refs nested inside scopes or
    // routers count. The ref's name must equal the sub-flow name as a fixed value.
    return flow.recursiveStream()
        .anyMatch(child -> "flow-ref".equals(child.getIdentifier().getName())
            && child.getParameter("General", "name") != null
            && subFlowName.equals(child.getParameter("General", "name").getValue().getRight()));
  }

  /**
   * Creates a StreamBinding from the component's Output target parameters, or returns null if the stream
   * is already closed by the operation's own targetValue expression.
   */
  private StreamBinding getStreamBinding(ComponentAst component) {
    ExpressionLanguageMetadataService metadataService = expressionLanguageMetadataService.get();

    ComponentParameterAst targetParam = component.getParameter("Output", "target");
    // Reads the fixed (right) value of the target parameter; a missing parameter gives null.
    String targetName = targetParam != null ? (String) targetParam.getValue().getRight() : null;

    // With no target, or an empty one, the stream lands in the payload.
    if (targetName == null || targetName.isEmpty()) {
      return StreamBinding.payload(metadataService);
    }

    // targetValue is checked only when a target variable is set; if it consumes the stream, no
    // binding is returned.
    if (targetValueConsumesStream(component, metadataService)) {
      return null;
    }

    return StreamBinding.variable(targetName, metadataService);
  }

  /**
   * Checks whether the operation's targetValue Output parameter consumes (and closes) its input stream.
   */
  private static boolean targetValueConsumesStream(ComponentAst component, ExpressionLanguageMetadataService metadataService) {
    ComponentParameterAst targetValueParam = component.getParameter("Output", "targetValue");
    if (targetValueParam == null) {
      return false;
    }
    // The expression is the left value; a parameter without one cannot consume the stream.
    String expression = (String) targetValueParam.getValue().getLeft();
    if (expression == null) {
      return false;
    }
    // The targetValue expression reads the operation's result as payload, so a payload binding
    // decides whether that expression consumes it.
    return StreamBinding.payload(metadataService).isConsumedBy(expression);
  }

  private static Optional<ComponentAst> getSourceWithResponse(ComponentAst flow) {
    // Only the flow's first direct child is examined; it must be a source whose model has a
    // response, otherwise the result is empty.
    return flow.directChildrenStream()
        .findFirst()
        .filter(child -> child.getComponentType() == TypedComponentIdentifier.ComponentType.SOURCE)
        .filter(child -> child.getModel(SourceModel.class).map(SourceModel::hasResponse).orElse(false));
  }

}
