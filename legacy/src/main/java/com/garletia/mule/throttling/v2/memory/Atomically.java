package com.garletia.mule.throttling.v2.memory;

import com.garletia.mule.throttling.v2.memory.access.key.Key;

import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers that bracket a closure between memory.lock and memory.unlock on the same key.
 */
public class Atomically {

	private static final Logger LOGGER = LogManager.getLogger(Atomically.class);

    /**
	 * Executes the supplied closure atomically in respect to memory. Suitable for
	 * void methods; non-void methods should use {@link Atomically#atomically}.
	 * 
	 * @param closure runnable to be executed atomically
	 */
	public static void atomically(Memory memory, Key lockKey, Runnable closure) {
		// Unlock runs even if the closure throws, so the lock is always released.
		memory.lock(lockKey);
		try {
			// Exceptions from run reach the caller after the unlock, unlike the Callable overload,
			// which logs and swallows them.
			closure.run();
		} finally {
			memory.unlock(lockKey);
		}
	}

	/**
	 * Executes the supplied callable atomically, returning its return value. Returns
	 * null on callable exceptions.
	 */
	public static <T> T atomically(Memory memory, Key lockKey, Callable<T> closure) {
		memory.lock(lockKey);
		T result = null;
        // Any checked or runtime exception is logged and swallowed, so a null result can mean
        // either failure or a genuine null.
        try {
            result = closure.call();
        } catch (Exception e) {
            LOGGER.error("Callable within an atomic operation raised an exception", e);
        }
        // Placed after the catch, so it is reached for every Exception the callable throws.
        memory.unlock(lockKey);
		return result;
	}
}
