// Stand-in for the extensions API's definition of an error type a module can raise.
package org.mule.runtime.extension.api.error;


public interface ErrorTypeDefinition<E extends Enum<E>> {

  default String getType() {
    return ((Enum<?>) this).name();
  }

}
