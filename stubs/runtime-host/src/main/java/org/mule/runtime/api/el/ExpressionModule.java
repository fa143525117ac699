// Stand-in for the runtime host's ExpressionModule.
package org.mule.runtime.api.el;

import java.util.Collection;
import java.util.Optional;
import org.mule.runtime.api.metadata.TypedValue;
public interface ExpressionModule {
  ModuleNamespace namespace();
  Collection<String> identifiers();
  Optional<TypedValue> lookup(String identifier);
  interface Builder {
    Builder addBinding(String identifier, TypedValue<?> value);
    ExpressionModule build();
  }
}
