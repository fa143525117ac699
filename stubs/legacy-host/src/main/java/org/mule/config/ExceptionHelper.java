// Stand-in for the older-generation host's org.mule.config.ExceptionHelper: called members only.
package org.mule.config;

public class ExceptionHelper {
    public static Throwable getRootException(Throwable t) {
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        return t;
    }
}
