/*
 * Supplier whose apply may throw IOException, for I/O-bound lambdas.
 */
package com.garletia.mule.runtime.gw.functional;

import java.io.IOException;

@FunctionalInterface
interface IOSupplier<R> {

  R apply() throws IOException;
}
