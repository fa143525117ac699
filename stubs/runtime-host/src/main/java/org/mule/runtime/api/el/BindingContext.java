// Stand-in for the host's BindingContext: only the members the project calls.
package org.mule.runtime.api.el;

public interface BindingContext {
}
