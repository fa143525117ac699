// Stand-in for the runtime host's registry helpers: objects are kept by name in the application context.
package org.mule.runtime.core.privileged.registry;

import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.internal.context.DefaultMuleContext;

public class LegacyRegistryUtils {

  public static void registerObject(MuleContext context, String key, Object value) throws RegistrationException {
    if (!(context instanceof DefaultMuleContext)) {
      throw new RegistrationException("No registry in context " + context);
    }
    ((DefaultMuleContext) context).registerObject(key, value);
  }

  @SuppressWarnings("unchecked")
  public static <T> T lookupObject(MuleContext context, String key) {
    return (T) ((DefaultMuleContext) context).lookupObject(key);
  }
}
