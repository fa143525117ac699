/*
 * Function whose apply may throw IOException, so I/O lambdas need no wrapping.
 */
package com.garletia.mule.runtime.gw.functional;

import java.io.IOException;

@FunctionalInterface
interface IOFunction<T, R> {

  R apply(T t) throws IOException;
}
