package com.garletia.mule.runtime.gw.test.util;

/**
 * Represents a {@link Runnable} that can throw checked exceptions.
 *
 */
@FunctionalInterface
public interface CheckedRunnable extends Runnable
{
    /**
     * When an object implementing interface Runnable is used
     * to create a thread, starting the thread causes the object's
     * run method to be called in that separately executing
     * thread.
     * <p>The general contract of the method run is that it may
     * take any action whatsoever.
     *
     * @throws Exception because it may throw checked exceptions.
     * @see Thread#run()
     */
    void runChecked() throws Exception;

    /**
     * Transform a {@link Runnable} to an unchecked {@link Runnable}.
     *
     * @param checkedRunnable the {@link CheckedRunnable} to be converted to an unchecked one.
     * @return an unchecked {@link Runnable} equivalent to the checked one.
     */
    static Runnable unchecked(CheckedRunnable checkedRunnable)
    {
        // This lambda repeats the default run body. It lets a lambda or method reference typed as
        // CheckedRunnable be handed on as a plain Runnable.
        return () ->
        {
            try
            {
                checkedRunnable.runChecked();
            }
            catch (RuntimeException runtimeException)
            {
                // Unchecked exceptions keep their original type. Wrapping them would hide it from
                // callers that catch by type.
                throw runtimeException;
            }
            catch (Exception e)
            {
                // Only checked exceptions reach this point. The original is kept as the cause.
                throw new UncheckedException(e);
            }
        };
    }

    /**
     * Delegate to {@link CheckedRunnable#runChecked()} but wrapping the {@link Exception} thrown by the
     * method with a {@link UncheckedException}.
     *
     * @throws UncheckedException in case a checked exception is thrown.
     */
    @Override
    default void run()
    {
        // Anything passed where a Runnable is expected runs through here. Checked failures surface
        // as UncheckedException instead of being lost.
        try
        {
            runChecked();
        }
        catch (RuntimeException runtimeException)
        {
            // Rethrown unchanged, so the broader catch below does not wrap an exception that is
            // already unchecked.
            throw runtimeException;
        }
        catch (Exception e)
        {
            throw new UncheckedException(e);
        }
    }
}
