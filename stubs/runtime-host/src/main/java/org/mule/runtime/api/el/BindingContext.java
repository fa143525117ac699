// Stand-in for the runtime host's expression binding context.
package org.mule.runtime.api.el;

import java.util.Optional;

import org.mule.runtime.api.metadata.TypedValue;

public interface BindingContext {

  Optional<TypedValue> lookup(String identifier);
}
