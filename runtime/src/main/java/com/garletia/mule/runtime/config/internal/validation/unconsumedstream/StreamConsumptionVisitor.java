package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.mule.metadata.api.model.VoidType;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.message.ErrorType;
import org.mule.runtime.api.meta.model.ComposableModel;
import org.mule.runtime.api.meta.model.HasOutputModel;
import org.mule.runtime.api.meta.model.nested.ChainExecutionOccurrence;
import org.mule.runtime.api.meta.model.nested.HasChainExecutionOccurrence;
import org.mule.runtime.api.meta.model.parameter.ParameterRole;
import org.mule.runtime.api.meta.model.source.SourceCallbackModel;
import org.mule.runtime.api.meta.model.source.SourceModel;
import org.mule.runtime.api.metadata.ExpressionLanguageMetadataService;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.cfg.api.ChainExecutionPathTree;
import org.mule.runtime.cfg.api.ChainExecutionPathTreeVisitor;

/**
 * Visitor that tracks a streaming value's consumption through chain execution paths.
 * <p>
 * Consumption inside scopes that may not execute ({@code ONCE_OR_NONE}) or that iterate
 * ({@code MULTIPLE_OR_NONE}, {@code AT_LEAST_ONCE}) is not credited once the scope finishes,
 * unless the iterating scope's collection expression itself consumes the stream.
 */
class StreamConsumptionVisitor implements ChainExecutionPathTreeVisitor {

  private static final String GENERAL_PARAMETER_GROUP = "General";
  private static final String TRANSFORM_MESSAGE_GROUP = "Message";
  private static final String TRANSFORM_VARIABLES_GROUP = "Set Variables";

  private static final ComponentIdentifier SET_PAYLOAD_IDENTIFIER =
      ComponentIdentifier.builder().namespace("mule").name("set-payload").build();
  private static final ComponentIdentifier SET_VARIABLE_IDENTIFIER =
      ComponentIdentifier.builder().namespace("mule").name("set-variable").build();
  private static final ComponentIdentifier BATCH_JOB_IDENTIFIER =
      ComponentIdentifier.builder().namespace("batch").name("job").build();
  private static final ComponentIdentifier EE_TRANSFORM_IDENTIFIER =
      ComponentIdentifier.builder().namespace("ee").name("transform").build();

  /**
   * Matched by location rather than by reference, in visitSource and visitSimpleOperation.
   */
  private final ComponentAst streamProducer;
  private final StreamBinding streamBinding;
  private final ComponentAst sourceWithResponse;
  private final ExpressionLanguageMetadataService metadataService;
  private final IteratingCollectionExpressionResolver iteratingCollectionResolver;

  /**
   * Every binding known to hold the stream at the current point: the initial binding plus
   * variables set to it. Routers and error handlers save and restore this set.
   */
  private final Set<StreamBinding> aliases = new HashSet<>();

  private boolean producerFound = false;
  private boolean consumed = false;
  /**
   * Set once the payload is replaced while the tracked binding is the payload. From then on the
   * initial binding is no longer checked for consumption.
   */
  private boolean bindingOverwritten = false;
  /**
   * The first route of a router that did not consume the stream. It is reported only when the
   * stream is not consumed overall.
   */
  private ComponentAst unconsumedRoute = null;
  private ComponentAst unconsumedErrorHandler = null;

  private final Deque<RouterState> routerStack = new ArrayDeque<>();
  private final Deque<TransientBranchState> transientBranchStack = new ArrayDeque<>();
  private final Deque<ErrorHandlerState> errorHandlerStack = new ArrayDeque<>();
  private boolean chainInterrupted = false;
  /**
   * Example: a producer inside one foreach records 1. Once that foreach ends, the depth drops to 0
   * and later operations are ignored.
   */
  private int iteratingScopeDepthAtProducer = 0;

  /**
   * Number of iterating scopes ({@code MULTIPLE_OR_NONE} or {@code AT_LEAST_ONCE}) surrounding
   * the visitor's current position. Incremented in {@link #visitScope} and decremented in
   * {@link #scopeFinished}.
   */
  private int currentIteratingScopeDepth = 0;

  /**
   * Constructor.
   *
   * @param streamProducer the component that creates the stream
   * @param streamBinding the stream being tracked (initial alias)
   * @param sourceWithResponse source component with response (to check callbacks), or null
   * @param metadataService the metadata service for expression language integration
   * @param iteratingCollectionResolver resolves the collection expression of iterating scopes
   */
  StreamConsumptionVisitor(ComponentAst streamProducer, StreamBinding streamBinding,
                           ComponentAst sourceWithResponse, ExpressionLanguageMetadataService metadataService,
                           IteratingCollectionExpressionResolver iteratingCollectionResolver) {
    this.streamProducer = streamProducer;
    this.streamBinding = streamBinding;
    this.sourceWithResponse = sourceWithResponse;
    // Only the metadata service and the resolver are checked for null. A null sourceWithResponse
    // means there are no source callbacks to check.
    this.metadataService = java.util.Objects.requireNonNull(metadataService);
    this.iteratingCollectionResolver = java.util.Objects.requireNonNull(iteratingCollectionResolver);

    // Add initial binding to aliases
    aliases.add(streamBinding);
  }

  /**
   * Returns the consumption result with specific locations.
   */
  ConsumptionResult getResult() {
    // This check runs only when assertions are enabled.
    assert producerFound : "getResult() called but producer was never visited";
    // Source callbacks are only checked when there is a source with response
    boolean sourceConsumes = false;
    List<ComponentAst> unconsumedCallbacks = java.util.Collections.emptyList();

    if (sourceWithResponse != null) {
      unconsumedCallbacks = getUnconsumedSourceCallbacks();
      sourceConsumes = unconsumedCallbacks.isEmpty();
    }

    // Build unconsumed component list:
    // 1. Route where stream was not consumed
    // 2. Error handler where stream was not consumed
    // 3. Source callback where stream was not consumed

    boolean effectivelyConsumed = consumed || sourceConsumes;
    List<ComponentAst> unconsumedPaths = new java.util.ArrayList<>();

    // Route: reported only when neither the chain nor the source consumes the stream
    if (!effectivelyConsumed && unconsumedRoute != null) {
      unconsumedPaths.add(unconsumedRoute);
    }

    // Error handler: add it if stream not consumed in error handler
    if (unconsumedErrorHandler != null) {
      unconsumedPaths.add(unconsumedErrorHandler);
    }

    // Source callbacks: add all unconsumed callbacks if stream not consumed
    if (!consumed && !sourceConsumes) {
      // sourceConsumes is true exactly when unconsumedCallbacks is empty, so this condition
      // reduces to adding the callbacks only when the chain did not consume the stream.
      unconsumedPaths.addAll(unconsumedCallbacks);
    }

    // This is the only path that reports full consumption. An unconsumed error handler or callback
    // blocks it even when the main chain consumed the stream.
    if (unconsumedPaths.isEmpty() && effectivelyConsumed) {
      return ConsumptionResult.allConsumed();
    }

    // If no specific path found but stream not consumed, mark producer
    if (unconsumedPaths.isEmpty()) {
      // If nothing specific was found, the producer is reported. This happens when the chain did
      // not consume the stream and no route, handler or callback was recorded.
      unconsumedPaths.add(streamProducer);
    }

    return ConsumptionResult.notConsumed(unconsumedPaths);
  }

  /**
   * Returns unconsumed source callbacks, if any.
   * Empty list means every existing callback consumes the stream.
   * If there are no callbacks, or any existing callback doesn't consume the stream,
   * the source itself is returned.
   */
  private List<ComponentAst> getUnconsumedSourceCallbacks() {
    // The source must carry a SourceModel, otherwise orElseThrow fails with
    // NoSuchElementException.
    SourceModel model = sourceWithResponse.getModel(SourceModel.class).orElseThrow();

    Optional<SourceCallbackModel> successCallback = model.getSuccessCallback();
    Optional<SourceCallbackModel> errorCallback = model.getErrorCallback();

    if (successCallback.isEmpty() && errorCallback.isEmpty()) {
      // A source with a response but no callbacks has nowhere to consume the stream, so the source
      // itself is reported.
      return java.util.Collections.singletonList(sourceWithResponse);
    }

    // A missing callback cannot fail to consume, so it counts as consuming. Only a present
    // callback can fail this check.
    boolean successConsumes = successCallback.map(this::callbackConsumesBinding).orElse(true);
    // Example: a success callback whose content parameter references the payload, and no error
    // callback, gives an empty list.
    boolean errorConsumes = errorCallback.map(this::callbackConsumesBinding).orElse(true);

    if (successConsumes && errorConsumes) {
      return java.util.Collections.emptyList();
    }

    // A callback exists that doesn't consume the stream
    return java.util.Collections.singletonList(sourceWithResponse);
  }

  /**
   * Checks if a callback consumes the stream binding.
   * Checks content parameters (ParameterRole.CONTENT/PRIMARY_CONTENT) against every alias.
   * If no content parameter exists, the callback consumes the stream only when it is the
   * payload and hasn't been overwritten.
   */
  private boolean callbackConsumesBinding(SourceCallbackModel callback) {
    // Null parameters are dropped, so only content parameters actually present on the source are
    // checked.
    List<ComponentParameterAst> contentParams = callback.getParameterGroupModels().stream()
        .flatMap(group -> group.getParameterModels().stream()
            .map(param -> sourceWithResponse.getParameter(group.getName(), param.getName())))
        .filter(java.util.Objects::nonNull)
        .filter(StreamConsumptionVisitor::isContentParameter)
        .toList();

    if (contentParams.isEmpty()) {
      // No content parameter: the callback sends the payload, which is still the stream
      // unless it was overwritten.
      return !bindingOverwritten && streamBinding.isPayload();
    }

    for (StreamBinding binding : aliases) {
      // Once the payload was overwritten, the original binding no longer holds the stream. Only
      // aliases created before the overwrite can still carry it.
      if (bindingOverwritten && binding == streamBinding) {
        continue;
      }
      for (ComponentParameterAst param : contentParams) {
        if (callbackParameterConsumesBinding(param, binding)) {
          // One content parameter that references one live alias is enough.
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Checks if a content parameter consumes the binding.
   */
  private boolean callbackParameterConsumesBinding(ComponentParameterAst param, StreamBinding binding) {
    // Only the expression side is examined. A fixed value gives null here, and so false.
    String expression = (String) param.getValue().getLeft();
    if (expression == null) {
      return false;
    }

    // For content parameters, use referencedIn for broader detection
    return binding.isReferencedIn(expression);
  }

  // ==================== Visitor Methods ====================

  @Override
  public void visitSource(ChainExecutionPathTree source) {
    ComponentAst sourceAst = source.getComponentAst();
    if (sourceAst.getLocation().equals(streamProducer.getLocation())) {
      producerFound = true;
      // The depth is recorded at the producer so that visitSimpleOperation can tell when the walk
      // has left the iterating scope that contains the producer.
      iteratingScopeDepthAtProducer = currentIteratingScopeDepth;
    }
  }

  @Override
  public void visitSimpleOperation(ChainExecutionPathTree operation) {
    ComponentAst opComponent = operation.getComponentAst();

    if (opComponent.getLocation().equals(streamProducer.getLocation())) {
      producerFound = true;
      iteratingScopeDepthAtProducer = currentIteratingScopeDepth;
      // The producer's own use of the stream is not consumption, so its parameters are not
      // checked.
      return;
    }

    // After the stream is consumed, later operations change nothing until a scope, router or
    // handler resets the consumed flag.
    if (!producerFound || consumed) {
      return;
    }

    // Once the walk has left an iterating scope that contained the producer, later
    // operations are outside the producer's iteration and are not taken into account.
    if (currentIteratingScopeDepth < iteratingScopeDepthAtProducer) {
      return;
    }

    // An operation that consumes the stream returns here, so it is never checked for an alias or
    // an overwrite.
    if (componentConsumesAnyAlias(opComponent)) {
      consumed = true;
      return;
    }

    // Aliases are tracked after the consumption check, so a set-variable that only passes the
    // stream along creates an alias without consuming it.
    trackAliasIfPassthrough(opComponent);

    // Payload overwrites only matter when the tracked binding is the payload.
    if (streamBinding.isPayload()) {
      if (isEeTransform(opComponent)) {
        // An ee:transform overwrites the payload only when it has a setPayload child. A transform
        // that sets only variables or attributes leaves the payload intact.
        if (eeTransformOverwritesPayload(opComponent)) {
          bindingOverwritten = true;
        }
      } else if (isSetPayload(opComponent) || isPayloadOverwrite(opComponent)) {
        bindingOverwritten = true;
      }
    }
  }

  @Override
  public void visitReferencedOperation(ChainExecutionPathTree operation) {
    // Handled exactly like a plain operation.
    visitSimpleOperation(operation);
  }

  /**
   * No state changes on return from a referenced operation.
   */
  @Override
  public void finishReferencedOperation(ChainExecutionPathTree operation) {}

  @Override
  public boolean visitScope(ChainExecutionPathTree scope) {
    ComponentAst scopeAst = scope.getComponentAst();

    // A batch job takes the payload as its input, so a pending payload stream counts as consumed
    // when the job is entered.
    if (producerFound && !consumed && BATCH_JOB_IDENTIFIER.equals(scopeAst.getIdentifier())
        && streamBinding.isPayload()) {
      consumed = true;
    }

    // Computed for every scope, even before the producer, so the depth counter stays paired with
    // scopeFinished.
    ChainExecutionOccurrence occurrence = getChainExecutionOccurrence(scopeAst);

    // Iterating scopes (MULTIPLE_OR_NONE / AT_LEAST_ONCE): increment depth on entry,
    // decrement in scopeFinished.
    if (occurrence == ChainExecutionOccurrence.MULTIPLE_OR_NONE
        || occurrence == ChainExecutionOccurrence.AT_LEAST_ONCE) {
      currentIteratingScopeDepth++;
      // The depth is raised even before the producer is found, so that the value recorded at the
      // producer counts the scopes that surround it.
      if (producerFound && !consumed) {
        // The scope consumes the pending stream if its collection expression references it.
        // Otherwise remember the state so consumption inside the body is undone on exit.
        if (iteratingScopeConsumesAnyAlias(scopeAst)) {
          consumed = true;
        } else {
          // Remember the state before the body so that consumption inside it is undone in
          // scopeFinished. One pass of the body does not prove that every iteration, or a
          // zero-iteration run, consumes the stream.
          transientBranchStack.push(new TransientBranchState(consumed, scopeAst));
        }
      }

      return true;
    }

    if (producerFound && !consumed) {
      // Scopes with other occurrences, such as UNKNOWN, are credited like straight-line code.
      if (occurrence == ChainExecutionOccurrence.ONCE_OR_NONE) {
        // The scope may not execute at all, so consumption inside it is undone on exit.
        transientBranchStack.push(new TransientBranchState(consumed, scopeAst));
      }

      return true;
    }

    // Every scope is descended into, because this visitor never prunes the walk.
    return true;
  }

  @Override
  public void scopeFinished(ChainExecutionPathTree scope) {
    ComponentAst scopeAst = scope.getComponentAst();
    ChainExecutionOccurrence occurrence = getChainExecutionOccurrence(scopeAst);

    // Decrement the iterating-scope depth counter symmetrically with the increment
    // in visitScope.
    if (occurrence == ChainExecutionOccurrence.MULTIPLE_OR_NONE
        || occurrence == ChainExecutionOccurrence.AT_LEAST_ONCE) {
      // This must mirror visitScope exactly. Occurrence is recomputed from the same model, so the
      // increment and decrement stay paired.
      currentIteratingScopeDepth--;
    }

    // Scopes entered before the producer pushed no transient state, so only the depth counter
    // needed updating.
    if (!producerFound) {
      return;
    }

    // Consumption inside a scope that may not execute (or iterates) is not guaranteed:
    // restore the state from before the scope.
    if (!transientBranchStack.isEmpty() && transientBranchStack.peek().scopeAst == scopeAst) {
      // Compared by reference, so the top state is popped only when it was pushed for this exact
      // scope node. Scopes that pushed nothing leave the stack alone.
      TransientBranchState state = transientBranchStack.pop();
      // Only a consumption that happened inside this scope is reverted. A stream already consumed
      // before the scope stays consumed.
      if (consumed && !state.consumedBefore) {
        consumed = false;
      }
    }

  }

  @Override
  public boolean visitRouter(ChainExecutionPathTree router) {
    // Routers met before the producer push nothing, and their route callbacks then leave the state
    // untouched.
    if (producerFound) {
      // The alias set is copied because every route clears and refills the live set.
      routerStack.push(new RouterState(consumed, bindingOverwritten, new HashSet<>(aliases)));
      return true;
    }
    return true;
  }

  @Override
  public boolean innerRouteStarted(ChainExecutionPathTree innerChain) {
    if (producerFound && !routerStack.isEmpty()) {
      RouterState state = routerStack.peek();
      state.currentRouteAst = innerChain.getComponentAst();
      // Every route starts from the state that held before the router, so consumption, overwrites
      // or aliases from one route do not leak into a sibling route.
      consumed = state.consumedBefore;
      bindingOverwritten = state.bindingOverwrittenBefore;
      aliases.clear();
      aliases.addAll(state.aliasesBefore);
      return true;
    }
    return true;
  }

  @Override
  public void innerRouteFinished(ChainExecutionPathTree innerChain) {
    if (producerFound && !routerStack.isEmpty()) {
      RouterState state = routerStack.peek();
      // Track if ANY route fails to consume the stream
      if (!consumed) {
        state.allRoutesConsume = false;
        // Capture first unconsumed route for error reporting
        if (state.firstUnconsumedRoute == null) {
          state.firstUnconsumedRoute = state.currentRouteAst;
        }
      }
      // Track if ANY route fails to overwrite the stream
      if (!bindingOverwritten) {
        state.allRoutesOverwrite = false;
      }
      // Track aliases created in THIS route (will be intersected at end)
      Set<StreamBinding> routeNewAliases = new HashSet<>(aliases);
      // Only aliases created by this route are kept. Pre-router aliases are restored separately in
      // routerFinished.
      routeNewAliases.removeAll(state.aliasesBefore);
      if (state.commonAliases == null) {
        state.commonAliases = routeNewAliases;
      } else {
        // An alias survives the router only if every route created it. For example, if route A
        // sets varX and varY and route B sets only varX, then only varX is kept.
        state.commonAliases.retainAll(routeNewAliases);
      }
      return;
    }
  }

  @Override
  public void routerFinished(ChainExecutionPathTree router) {
    if (!producerFound) {
      return;
    }
    if (routerStack.isEmpty()) {
      return;
    }
    // An empty stack here covers a router that was entered before the producer was found inside
    // it.
    RouterState state = routerStack.pop();
    // Only mark as consumed if ALL routes consume the stream
    // If any route doesn't consume, stream is not consumed
    if (state.allRoutesConsume) {
      // This is reached only for routers whose state was pushed, meaning the producer had
      // already been found when the router was entered.
      consumed = true;
    } else {
      // Mark router as unconsumed, use first route that failed
      consumed = false;
      // This stays null when no route finished unconsumed but allRoutesConsume is still false.
      // That cannot happen, because both are set together in innerRouteFinished.
      unconsumedRoute = state.firstUnconsumedRoute;
    }

    // Overwritten only if all routes overwrite the stream
    bindingOverwritten = state.allRoutesOverwrite;

    // Restore aliases to pre-router + intersection of route-specific aliases
    aliases.clear();
    aliases.addAll(state.aliasesBefore);
    // Null when no route finished. Then only the pre-router aliases remain.
    if (state.commonAliases != null) {
      aliases.addAll(state.commonAliases);
    }
  }

  /**
   * Not used, because only handlers that actually start change the state.
   */
  @Override
  public void errorHandlerCouldBeInvoked(ChainExecutionPathTree errorHandler, ErrorType errorType) {}

  @Override
  public boolean errorHandlerStarted(ChainExecutionPathTree handler) {
    if (!producerFound) {
      // Handlers met before the producer push no state.
      return true;
    }

    // Save current state before entering error handler
    errorHandlerStack.push(new ErrorHandlerState(
        consumed, bindingOverwritten, new HashSet<>(aliases), chainInterrupted));

    // The handler runs as an alternative path. It starts from a fresh state where only the
    // original binding is an alias, and nothing is consumed or overwritten.
    chainInterrupted = false;
    resetToPreErrorState();
    return true;
  }

  @Override
  public void errorHandlerFinished(ChainExecutionPathTree handler) {
    if (errorHandlerStack.isEmpty()) {
      return;
    }

    // Peek, not pop: the state stays on the stack for errorHandlerPropagationComplete, which pops
    // it.
    ErrorHandlerState state = errorHandlerStack.peek();

    // Handler failed to consume → report the first such handler as the unconsumed location.
    if (!consumed && unconsumedErrorHandler == null) {
      // Only the first non-consuming handler is recorded, even across nested handler levels.
      // getResult reports it whether or not the main chain consumed the stream.
      unconsumedErrorHandler = handler.getComponentAst();
    }

    // Track if THIS handler consumed the stream
    if (consumed) {
      state.anyHandlerConsumes = true;
    }
  }

  @Override
  public void errorHandlerPropagationComplete(ChainExecutionPathTree handler) {
    if (errorHandlerStack.isEmpty()) {
      return;
    }
    // Pairs with the push in errorHandlerStarted.
    ErrorHandlerState state = errorHandlerStack.pop();

    // If the chain was interrupted by an error, the stream counts as consumed only if
    // a handler at this level consumed it.
    if (state.chainInterrupted) {
      // On the error path the handlers replace the rest of the chain, so their consumption decides
      // the result.
      consumed = state.anyHandlerConsumes;
    } else {
      // Non-error path: restore state (error handlers are alternative code paths, not cumulative)
      consumed = state.consumedBefore;
    }
    bindingOverwritten = state.bindingOverwrittenBefore;
    // The interruption is settled by this level's handlers, so it does not carry over to what
    // follows them.
    chainInterrupted = false;
    // Aliases created inside the handlers do not survive them, so the pre-handler set is restored.
    aliases.clear();
    aliases.addAll(state.aliasesBefore);
  }

  @Override
  public void chainInterruptedWithError(ChainExecutionPathTree chain) {
    // Read by the next errorHandlerStarted, which saves it for errorHandlerPropagationComplete.
    chainInterrupted = true;
  }

  private void resetToPreErrorState() {
    consumed = false;
    bindingOverwritten = false;
    aliases.clear();
    // The initial binding counts again inside the handler, even if the payload was overwritten
    // before the error, since bindingOverwritten is cleared as well.
    aliases.add(streamBinding);
  }

  /**
   * Returns {@code true} iff any alias in {@link #aliases} is referenced in the given scope's
   * collection expression.
   */
  private boolean iteratingScopeConsumesAnyAlias(ComponentAst scopeAst) {
    String collectionExpression = iteratingCollectionResolver.resolve(scopeAst);
    // A scope whose collection expression cannot be resolved never counts as consuming here.
    if (collectionExpression == null) {
      return false;
    }
    return aliases.stream().anyMatch(alias -> alias.isReferencedIn(collectionExpression));
  }

  /**
   * Returns {@code true} iff some alias in {@link #aliases} is consumed by the
   * component's parameters — used by {@link #visitSimpleOperation} as the main
   * consumption signal. The original binding is skipped once it was overwritten.
   */
  private boolean componentConsumesAnyAlias(ComponentAst component) {
    return aliases.stream()
        .filter(alias -> !bindingOverwritten || !alias.equals(streamBinding))
        .anyMatch(alias -> componentConsumesBinding(component, alias));
  }

  /**
   * Checks if a component consumes a stream binding through any of its parameters.
   */
  private boolean componentConsumesBinding(ComponentAst component, StreamBinding binding) {
    // EE Transform has a recognized structure — handle it explicitly
    if (isEeTransform(component)) {
      // Transform scripts are in child elements, not in the transform's own parameters, so they
      // are read separately.
      return eeTransformConsumesBinding(component, binding);
    }
    if (isSetVariable(component)) {
      // Handled apart so that a deferred value can become an alias instead of counting as
      // consumption.
      return setVariableConsumesBinding(component, binding);
    }
    // All other components: check their parameters for binding consumption.
    return anyParameterConsumesBinding(component, binding);
  }

  private boolean setVariableConsumesBinding(ComponentAst component, StreamBinding binding) {
    String valueExpression = getSetVariableValue(component);
    // A deferred expression does not read the stream when the variable is set, so it is not
    // consumption. trackAliasIfPassthrough may turn it into an alias instead.
    if (valueExpression == null || StreamBinding.isDeferredExpression(valueExpression)) {
      return false;
    }
    return binding.isConsumedBy(valueExpression);
  }

  private boolean anyParameterConsumesBinding(ComponentAst component, StreamBinding binding) {
    // Computed once per component, because it decides whether targetValue is skipped.
    boolean hasActiveTarget = hasTargetParameter(component);
    return component.getParameters().stream()
        .filter(param -> !shouldSkipParameter(param, hasActiveTarget))
        .anyMatch(param -> parameterConsumesBinding(param, binding));
  }

  private static boolean shouldSkipParameter(ComponentParameterAst param, boolean hasActiveTarget) {
    // The component id parameter is never treated as consuming. Also, a targetValue such as
    // "#[payload]" with no target is ignored.
    if (param.getModel().isComponentId()) {
      return true;
    }
    // targetValue without target is inactive.
    return !hasActiveTarget && "targetValue".equals(param.getModel().getName());
  }

  private boolean parameterConsumesBinding(ComponentParameterAst param, StreamBinding binding) {
    String expression = (String) param.getValue().getLeft();
    if (expression != null) {
      // Deferred expressions never count as consumption, even on content parameters.
      if (StreamBinding.isDeferredExpression(expression)) {
        return false;
      }
      if (isContentParameter(param)) {
        // Content parameters count any reference to the binding. Other parameters must actually
        // consume it, as decided by isConsumedBy.
        return binding.isReferencedIn(expression);
      }
      return binding.isConsumedBy(expression);
    }

    // A content parameter left at its default takes the payload. This counts only when the tracked
    // binding is the payload.
    return isContentParameter(param) && binding.isPayload();
  }

  /**
   * Tracks aliases created by passthrough set-variable.
   * E.g., variable1 -> variable2 -> variable3
   */
  private void trackAliasIfPassthrough(ComponentAst component) {
    if (!isSetVariable(component)) {
      return;
    }
    String variableName = getSetVariableName(component);
    // Without a fixed name there is no variable to alias, so nothing is tracked.
    if (variableName == null) {
      return;
    }
    String valueExpression = getSetVariableValue(component);
    if (valueExpression == null) {
      return;
    }
    // Alias when the value is the stream itself, or a deferred expression that references it.
    boolean isAlias = aliases.stream()
        .anyMatch(alias -> alias.isPassthrough(valueExpression)
            || StreamBinding.isDeferredExpression(valueExpression)
                && alias.isReferencedIn(valueExpression));
    if (isAlias) {
      // Added to the live set, so a router or an error handler can later discard it.
      aliases.add(StreamBinding.variable(variableName, metadataService));
    }
  }

  private static boolean isSetPayload(ComponentAst component) {
    return SET_PAYLOAD_IDENTIFIER.equals(component.getIdentifier());
  }

  private static boolean isSetVariable(ComponentAst component) {
    return SET_VARIABLE_IDENTIFIER.equals(component.getIdentifier());
  }

  private static String getSetVariableName(ComponentAst component) {
    // The variable name is read from the fixed side of the value, and the value from the
    // expression side.
    return (String) component.getParameter(GENERAL_PARAMETER_GROUP, "variableName").getValue().getRight();
  }

  private static String getSetVariableValue(ComponentAst component) {
    // The value is read from the expression side. A fixed value gives null, which callers ignore.
    return (String) component.getParameter(GENERAL_PARAMETER_GROUP, "value").getValue().getLeft();
  }

  private static boolean isEeTransform(ComponentAst component) {
    return EE_TRANSFORM_IDENTIFIER.equals(component.getIdentifier());
  }

  private boolean eeTransformOverwritesPayload(ComponentAst transform) {
    // A setPayload child is enough on its own, and its script is not examined.
    return getTransformChildAst(transform, TRANSFORM_MESSAGE_GROUP, "setPayload") != null;
  }

  private boolean eeTransformConsumesBinding(ComponentAst transform, StreamBinding binding) {
    // Scripts are checked with isConsumedBy, not isReferencedIn, and deferred scripts are skipped,
    // as for set-variable.
    String setPayloadScript = getTransformScriptFromChild(transform, TRANSFORM_MESSAGE_GROUP, "setPayload", "SetPayload");
    if (setPayloadScript != null && !StreamBinding.isDeferredExpression(setPayloadScript) && binding.isConsumedBy(
                                                                                                                 setPayloadScript)) {
      return true;
    }

    String setAttributesScript =
        getTransformScriptFromChild(transform, TRANSFORM_MESSAGE_GROUP, "setAttributes", "SetAttributes");
    if (setAttributesScript != null && !StreamBinding.isDeferredExpression(setAttributesScript)
        && binding.isConsumedBy(setAttributesScript)) {
      return true;
    }

    return getTransformVariableScripts(transform).stream()
        .filter(script -> !StreamBinding.isDeferredExpression(script))
        .anyMatch(binding::isConsumedBy);
  }

  private static ComponentAst getTransformChildAst(ComponentAst transform, String groupName, String paramName) {
    ComponentParameterAst param = transform.getParameter(groupName, paramName);
    if (param == null) {
      return null;
    }
    // The child is the fixed side of the parameter. When that side is null, callers get null.
    return (ComponentAst) param.getValue().getRight();
  }

  private static String getTransformScriptFromChild(ComponentAst transform, String groupName, String paramName,
                                                    String childGroupName) {
    ComponentAst childAst = getTransformChildAst(transform, groupName, paramName);
    if (childAst == null) {
      return null;
    }

    ComponentParameterAst scriptParam = childAst.getParameter(childGroupName, "script");
    // A child without a script parameter, or with a fixed script rather than an expression, gives
    // null.
    if (scriptParam == null) {
      return null;
    }

    return (String) scriptParam.getValue().getLeft();
  }

  @SuppressWarnings("unchecked")
  private static List<String> getTransformVariableScripts(ComponentAst transform) {
    ComponentParameterAst variablesParam = transform.getParameter(TRANSFORM_VARIABLES_GROUP, "variables");
    if (variablesParam == null) {
      return java.util.Collections.emptyList();
    }

    // Unchecked cast: the variables parameter is taken to hold a list of child elements.
    List<ComponentAst> variables = (List<ComponentAst>) variablesParam.getValue().getRight();
    if (variables == null) {
      return java.util.Collections.emptyList();
    }

    // Variables with no script, or with a fixed one, are dropped.
    return variables.stream()
        .map(varAst -> varAst.getParameter("SetVariable", "script"))
        .filter(java.util.Objects::nonNull)
        .map(scriptParam -> (String) scriptParam.getValue().getLeft())
        .filter(java.util.Objects::nonNull)
        .toList();
  }

  private static boolean isContentParameter(ComponentParameterAst param) {
    return param.getModel().getRole() == ParameterRole.CONTENT
        || param.getModel().getRole() == ParameterRole.PRIMARY_CONTENT;
  }

  /**
   * Checks if an operation or source overwrites the payload: its output is not void and
   * it has no target.
   */
  private static boolean isPayloadOverwrite(ComponentAst component) {
    // Only operations and sources can overwrite the payload this way. Every other component type
    // returns false.
    if (component.getComponentType() != TypedComponentIdentifier.ComponentType.OPERATION
        && component.getComponentType() != TypedComponentIdentifier.ComponentType.SOURCE) {
      return false;
    }
    // A component without an output model falls through and is treated as an overwrite unless it
    // has a target.
    if (component.getModel(HasOutputModel.class)
        .map(m -> m.getOutput().getType() instanceof VoidType)
        .orElse(false)) {
      return false;
    }
    return !hasTargetParameter(component);
  }

  /**
   * Returns true when the component has a non-empty {@code target} parameter, so its output
   * goes to a variable and the payload stays intact.
   */
  static boolean hasTargetParameter(ComponentAst component) {
    // Looked up in the Output group. A component without that parameter has no target.
    ComponentParameterAst targetParam = component.getParameter("Output", "target");
    if (targetParam == null) {
      return false;
    }
    String targetName = (String) targetParam.getValue().getRight();
    // An empty target name behaves like no target, so the output still replaces the payload.
    return targetName != null && !targetName.isEmpty();
  }

  private static ChainExecutionOccurrence getChainExecutionOccurrence(ComponentAst scopeAst) {
    // The scope's own model is used first. Otherwise the first occurrence found in a depth-first
    // search of its nested components is used, and UNKNOWN applies when there is none.
    return scopeAst.getModel(HasChainExecutionOccurrence.class)
        .map(HasChainExecutionOccurrence::getChainExecutionOccurrence)
        .or(() -> scopeAst.getModel(ComposableModel.class)
            .flatMap(StreamConsumptionVisitor::findChainOccurrenceRecursive))
        .orElse(ChainExecutionOccurrence.UNKNOWN);
  }

  /**
   * Recursively searches nested components for the first one that carries a
   * {@code ChainExecutionOccurrence}.
   */
  private static Optional<ChainExecutionOccurrence> findChainOccurrenceRecursive(ComposableModel composable) {
    // A model that is both kinds is taken for its own occurrence before its nested components are
    // searched.
    for (Object nested : composable.getNestedComponents()) {
      if (nested instanceof HasChainExecutionOccurrence hasOccurrence) {
        return Optional.of(hasOccurrence.getChainExecutionOccurrence());
      }
      if (nested instanceof ComposableModel nestedComposable) {
        Optional<ChainExecutionOccurrence> found = findChainOccurrenceRecursive(nestedComposable);
        if (found.isPresent()) {
          return found;
        }
      }
    }
    return Optional.empty();
  }

  /**
   * State for tracking router execution.
   */
  private static class RouterState {

    final boolean consumedBefore;
    final boolean bindingOverwrittenBefore;
    final Set<StreamBinding> aliasesBefore;
    /**
     * Cleared by any route that finishes without consuming the stream.
     */
    boolean allRoutesConsume = true;
    /**
     * This starts as true so that the && over the routes works. A router whose routes never report
     * keeps its initial values.
     */
    boolean allRoutesOverwrite = true; // Track if ALL routes overwrite streaming value
    /**
     * Set as each route starts, so innerRouteFinished can name it.
     */
    ComponentAst currentRouteAst = null;
    ComponentAst firstUnconsumedRoute = null;
    /**
     * This stays null until the first route finishes, which separates "no route yet" from "routes
     * share no new aliases".
     */
    Set<StreamBinding> commonAliases = null; // Intersection of aliases created across all routes

    RouterState(boolean consumedBefore, boolean bindingOverwrittenBefore, Set<StreamBinding> aliasesBefore) {
      this.consumedBefore = consumedBefore;
      this.bindingOverwrittenBefore = bindingOverwrittenBefore;
      this.aliasesBefore = aliasesBefore;
    }
  }

  /**
   * Consumed state before entering a scope that may not execute or that iterates. Used to
   * undo consumed=true when the scope finishes.
   */
  private static class TransientBranchState {

    final boolean consumedBefore;
    /**
     * Held by reference, so scopeFinished can tell whether the top entry belongs to the scope
     * being finished.
     */
    final ComponentAst scopeAst;

    TransientBranchState(boolean consumedBefore, ComponentAst scopeAst) {

      this.consumedBefore = consumedBefore;
      this.scopeAst = scopeAst;
    }
  }

  /**
   * State for tracking error handler execution.
   */
  private static class ErrorHandlerState {

    final boolean consumedBefore;
    final boolean bindingOverwrittenBefore;
    final Set<StreamBinding> aliasesBefore;
    final boolean chainInterrupted; // True if chain was interrupted by an error before this handler
    /**
     * Set by errorHandlerFinished. It decides consumption in errorHandlerPropagationComplete when
     * the chain was interrupted.
     */
    boolean anyHandlerConsumes = false; // True if ANY handler at this level consumes

    ErrorHandlerState(boolean consumedBefore, boolean bindingOverwrittenBefore,
                      Set<StreamBinding> aliasesBefore, boolean chainInterrupted) {

      this.consumedBefore = consumedBefore;
      this.bindingOverwrittenBefore = bindingOverwrittenBefore;
      this.aliasesBefore = aliasesBefore;
      this.chainInterrupted = chainInterrupted;
    }
  }
}
