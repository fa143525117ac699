// Stand-in for the runtime host's GlobalBindingContextProvider.
package org.mule.runtime.core.privileged.el;

import org.mule.runtime.api.el.BindingContext;
public interface GlobalBindingContextProvider { BindingContext getBindingContext(); }
