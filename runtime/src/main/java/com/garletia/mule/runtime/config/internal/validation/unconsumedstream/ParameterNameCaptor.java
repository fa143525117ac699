package com.garletia.mule.runtime.config.internal.validation.unconsumedstream;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.mule.metadata.api.ClassTypeLoader;
import org.mule.metadata.api.builder.BaseTypeBuilder;
import org.mule.metadata.api.model.MetadataFormat;
import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.MessageMetadataType;
import org.mule.runtime.extension.api.declaration.type.ExtensionsTypeLoaderFactory;
import org.mule.sdk.api.metadata.ChainInputMetadataContext;
import org.mule.sdk.api.metadata.MetadataCache;

/**
 * Stub {@link ChainInputMetadataContext} used only to capture the parameter name(s) passed to
 * {@link #getParameterResolvedType(String)} during
 * {@link org.mule.sdk.api.metadata.resolving.ChainInputTypeResolver#getChainInputMetadataType}.
 * <p>
 * Returns a dummy type for each parameter so the resolver progresses past the lookup. The resolver may then
 * fail on the dummy type; the caller reads the captured parameter name before propagating or logging that failure.
 */
class ParameterNameCaptor implements ChainInputMetadataContext {

  /**
   * A single any-type is shared by every lookup, so the probed resolver sees the same type
   * whatever parameter it asks for.
   */
  private static final MetadataType DUMMY_TYPE =
      BaseTypeBuilder.create(MetadataFormat.JAVA).anyType().build();

  private final List<String> capturedNames = new ArrayList<>();

  @Override
  public MetadataType getParameterResolvedType(String parameterName) {
    // Every lookup is recorded in call order, duplicates included; only the first is treated as
    // the iterating parameter.
    capturedNames.add(parameterName);
    return DUMMY_TYPE;
  }

  @Override
  public MessageMetadataType getInputMessageMetadataType() {
    // The payload is the same dummy so resolvers that read the input message also get past the
    // lookup instead of failing on null.
    return MessageMetadataType.builder().payload(DUMMY_TYPE).build();
  }

  @Override
  public <C> Optional<C> getConnection() {
    // No connection is offered; a resolver that needs one sees an empty optional and may fail,
    // which the caller tolerates once a name was captured.
    return Optional.empty();
  }

  @Override
  public ClassTypeLoader getTypeLoader() {
    return ExtensionsTypeLoaderFactory.getDefault().createTypeLoader(ParameterNameCaptor.class.getClassLoader());
  }

  @Override
  public BaseTypeBuilder getTypeBuilder() {
    return BaseTypeBuilder.create(MetadataFormat.JAVA);
  }

  @Override
  public MetadataCache getCache() {
    // Each call returns a fresh, empty in-memory cache, so nothing stored survives between calls.
    return new MetadataCache() {

      private final Map<Serializable, Serializable> store = new HashMap<>();

      @Override
      public void put(Serializable key, Serializable value) {
        store.put(key, value);
      }

      @Override
      public void putAll(Map<? extends Serializable, ? extends Serializable> values) {
        store.putAll(values);
      }

      @Override
      public <T extends Serializable> Optional<T> get(Serializable key) {
        return Optional.ofNullable((T) store.get(key));
      }

      @Override
      public <T extends Serializable> T computeIfAbsent(Serializable key, MetadataCacheValueResolver mappingFunction) {
        // Checked exceptions from the mapping function are wrapped in IllegalStateException
        // because the map's lambda cannot throw them.
        return (T) store.computeIfAbsent(key, k -> {
          try {
            return mappingFunction.compute(k);
          } catch (RuntimeException e) {
            // Unchecked exceptions are rethrown as they are.
            throw e;
          } catch (Exception e) {
            throw new IllegalStateException(e);
          }
        });
      }
    };
  }

  @Override
  public void dispose() {
    // No resources to release.
  }

  List<String> getCapturedNames() {
    return capturedNames;
  }

  String getCapturedName() {
    // Null when the resolver never asked for a parameter before returning or failing.
    return capturedNames.isEmpty() ? null : capturedNames.get(0);
  }
}
