// Stand-in for the older-generation host's org.mule.util.concurrent.ThreadNameHelper: called members only.
package org.mule.util.concurrent;

import org.mule.api.MuleContext;

public class ThreadNameHelper {
    public static String getPrefix(MuleContext muleContext) {
        return muleContext == null || muleContext.getConfiguration() == null ? "[mule]." : "[" + muleContext.getConfiguration().getId() + "].";
    }
}
