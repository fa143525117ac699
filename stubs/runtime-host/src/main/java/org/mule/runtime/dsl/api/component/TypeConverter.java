// Stand-in for the runtime host type org.mule.runtime.dsl.api.component.TypeConverter: called members only.
package org.mule.runtime.dsl.api.component;

@FunctionalInterface
public interface TypeConverter<I, O> {
  O convert(I input);
}
