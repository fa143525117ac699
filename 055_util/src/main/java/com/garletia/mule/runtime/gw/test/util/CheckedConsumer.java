package com.garletia.mule.runtime.gw.test.util;

import java.util.function.Consumer;

/**
 * Represents a {@link Consumer} that can throw checked exceptions.
 *
 */
@FunctionalInterface
public interface CheckedConsumer<T> extends Consumer<T>
{
    /**
     * Method to be executed when the instance of the consumer is executed.
     *
     * @param t the input argument.
     * @throws Exception in case the task could not be performed.
     */
    void acceptChecked(T t) throws Exception;

    /**
     * Delegate to {@link CheckedConsumer#acceptChecked(Object)} but wrapping the {@link Exception} thrown by the
     * method with a {@link UncheckedException}.
     *
     * @throws UncheckedException in case a checked exception is thrown.
     */
    @Override
    default void accept(T t)
    {
        // Runtime exceptions pass through as they are, so callers still see their original type;
        // only checked exceptions get wrapped.
        try
        {
            acceptChecked(t);
        }
        catch (RuntimeException runtimeException)
        {
            // Rethrown unchanged. Without this catch, the broader catch below would also wrap
            // unchecked exceptions.
            throw runtimeException;
        }
        catch (Exception e)
        {
            throw new UncheckedException(e);
        }
    }

    /**
     * Transform a {@link CheckedConsumer} to an unchecked {@link Consumer}.
     *
     * @param checkedConsumer the {@link CheckedConsumer} to be converted to an unchecked one.
     * @return an unchecked {@link Consumer} equivalent to the checked one.
     */
    static <T> Consumer<T> unchecked(CheckedConsumer<T> checkedConsumer)
    {
        // This lambda repeats the default accept body. It lets a lambda or method reference typed
        // as CheckedConsumer be handed on as a plain Consumer.
        return (t) -> {
            try
            {
                checkedConsumer.acceptChecked(t);
            }
            catch (RuntimeException runtimeException)
            {
                throw runtimeException;
            }
            catch (Exception e)
            {
                // The checked exception becomes the cause, so a caller can still reach it.
                throw new UncheckedException(e);
            }
        };
    }
}
