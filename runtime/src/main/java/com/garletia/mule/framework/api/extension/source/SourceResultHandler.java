package com.garletia.mule.framework.api.extension.source;

import com.garletia.mule.framework.api.extension.source.fluent.SourceCallbackCommand;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * Handler of the {@link Result} of a {@link SourceCallback}, ensuring a
 * completion of the callback.
 */
@Experimental
public interface SourceResultHandler<T, A> {

  /**
   * @return the {@link Result} of the {@link SourceCallback} associated to this
   *         handler.
   */
  Result<T, A> getResult();

  /**
   * Allows to configure and complete with success the {@link SourceCallback}
   * associated to this handler.
   * 
   * @param configurer the configurer for the {@link SourceCallback}.
   * @return a {@link CompletableFuture} with {@link Void} payload.
   */
  CompletableFuture<Void> completeWithSuccess(Consumer<SourceCallbackCommand> configurer);

  /**
   * Allows to configure and complete with error the {@link SourceCallback}
   * associated to this handler.
   * 
   * @param throwable  the {@link Throwable} defining the error.
   * @param configurer the configurer for the {@link SourceCallback}.
   * @return a {@link CompletableFuture} with {@link Void} payload.
   */
  CompletableFuture<Void> completeWithError(Throwable throwable, Consumer<SourceCallbackCommand> configurer);

}
