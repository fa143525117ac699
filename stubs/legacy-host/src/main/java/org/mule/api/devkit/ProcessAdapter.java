// Stand-in for the older-generation host's connector kit org.mule.api.devkit.ProcessAdapter: called members only.
package org.mule.api.devkit;

/** An object whose operations run through a process template (e.g. a connection manager). */
public interface ProcessAdapter<O> {
    <P> ProcessTemplate<P, O> getProcessTemplate();
}
