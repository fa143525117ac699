// Stand-in for the runtime host's time supplier service.
package org.mule.runtime.api.time;

import java.time.Instant;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

public interface TimeSupplier extends Supplier<Long>, LongSupplier {

  Instant getAsInstant();
}
