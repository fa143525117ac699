package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.lang.reflect.Method;
import java.util.Optional;

import org.mule.runtime.api.meta.model.ComponentModel;
import org.mule.runtime.api.meta.model.ModelProperty;
import org.mule.runtime.ast.api.ComponentAst;
import org.mule.runtime.ast.api.ComponentParameterAst;
import org.mule.runtime.extension.api.metadata.MetadataResolverFactory;
import org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IteratingCollectionExpressionResolver} implementation that resolves the iterating collection binding
 * expression via reflection against {@code org.mule.runtime.module.extension.internal.loader.java.property.MetadataResolverFactoryModelProperty},
 * obtaining the {@link ChainInputTypeResolver} from the {@link MetadataResolverFactory}, and probing it with a
 * {@link ParameterNameCaptor} to discover the parameter name it reads. The argument bound to that parameter
 * is returned.
 * <p>
 * This isolates the use of internal reflection into a single class.
 */
final class ReflectiveIteratingCollectionExpressionResolver implements IteratingCollectionExpressionResolver {

  private static final Logger LOGGER = LoggerFactory.getLogger(ReflectiveIteratingCollectionExpressionResolver.class);

  private static final Class<? extends ModelProperty> METADATA_RESOLVER_FACTORY_MODEL_PROPERTY;
  private static final Method GET_METADATA_RESOLVER_FACTORY_METHOD;

  static {
    Class<? extends ModelProperty> propertyClass = null;
    Method factoryMethod = null;
    try {
      propertyClass = (Class<? extends ModelProperty>) Class
          .forName("org.mule.runtime.module.extension.internal.loader.java.property.MetadataResolverFactoryModelProperty");
      factoryMethod = propertyClass.getMethod("getMetadataResolverFactory");
    } catch (ClassNotFoundException | NoSuchMethodException | SecurityException e) {
      LOGGER.debug("MetadataResolverFactoryModelProperty not available; iterating scope analysis will use fallback", e);
    }
    METADATA_RESOLVER_FACTORY_MODEL_PROPERTY = propertyClass;
    GET_METADATA_RESOLVER_FACTORY_METHOD = factoryMethod;
  }

  @Override
  public String resolve(ComponentAst scopeAst) {
    // Null here means the scope has no chain input resolver or the resolver read no parameter.
    final String paramName = getChainInputParameterName(scopeAst);
    if (paramName == null) {
      return null;
    }
    // The first parameter whose model name matches wins.
    for (ComponentParameterAst param : scopeAst.getParameters()) {
      if (paramName.equals(param.getModel().getName())) {
        // Only the left side of the value is read; it is cast to String, so a parameter holding a
        // non-string left value would throw ClassCastException.
        return (String) param.getValue().getLeft();
      }
    }
    return null;
  }

  private static String getChainInputParameterName(ComponentAst scopeAst) {
    final Optional<ChainInputTypeResolver> resolver = getScopeChainInputTypeResolver(scopeAst);
    if (resolver.isEmpty()) {
      return null;
    }
    return probeResolverParameterName(resolver.get(), scopeAst);
  }

  private static Optional<ChainInputTypeResolver> getScopeChainInputTypeResolver(ComponentAst scopeAst) {
    // Both must be present; either being null means the reflective lookup failed at class load.
    if (METADATA_RESOLVER_FACTORY_MODEL_PROPERTY == null || GET_METADATA_RESOLVER_FACTORY_METHOD == null) {
      return Optional.empty();
    }
    // An empty result when the component has no model or no such model property, or the factory
    // yields no scope resolver.
    return scopeAst.<ComponentModel>getModel(ComponentModel.class)
        .flatMap(model -> model.getModelProperty(METADATA_RESOLVER_FACTORY_MODEL_PROPERTY))
        .flatMap(property -> {
          try {
            // Reflection failures here are not swallowed as at class load; they surface as
            // IllegalStateException naming the component and location.
            final MetadataResolverFactory factory =
                (MetadataResolverFactory) GET_METADATA_RESOLVER_FACTORY_METHOD.invoke(property);
            return factory.getScopeChainInputTypeResolver();
          } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(
                "Failed to get ChainInputTypeResolver for scope '%s' at '%s'"
                    .formatted(scopeAst.getIdentifier(), scopeAst.getLocation().getLocation()),
                e);
          }
        });
  }

  /**
   * Probe the {@link ChainInputTypeResolver} with a {@link ParameterNameCaptor} to learn which parameter it
   * retrieves. The captor returns a dummy type so the resolver progresses further before potentially failing on
   * the dummy; whatever the resolver does after the lookup is allowed to fail, as long as
   * {@link ParameterNameCaptor#getCapturedName()} has already been recorded. A failure is rethrown (wrapped) only if
   * no parameter name was captured at all.
   */
  private static String probeResolverParameterName(ChainInputTypeResolver resolver, ComponentAst scopeAst) {
    final ParameterNameCaptor captor = new ParameterNameCaptor();
    try {
      // The resolver is expected to fail on the dummy type after its lookup, so the exception is
      // inspected rather than propagated directly.
      resolver.getChainInputMetadataType(captor);
    } catch (Exception e) {
      // Only a failure before any lookup is fatal; after capture the failure is logged at debug
      // and the name is still returned.
      if (captor.getCapturedName() == null) {
        throw new IllegalStateException(
            "Failed to probe ChainInputTypeResolver '%s' on component '%s' at '%s'"
                .formatted(resolver.getClass().getName(), scopeAst.getIdentifier(), scopeAst.getLocation().getLocation()),
            e);
      }
      LOGGER.debug("ChainInputTypeResolver '{}' failed after capturing parameter '{}' (expected): {}",
          resolver.getClass().getName(), captor.getCapturedName(), e.toString());
    }
    // May still be null when the resolver returned normally without reading any parameter.
    return captor.getCapturedName();
  }
}
