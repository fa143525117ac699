// Stand-in for the older-generation host's org.mule.config.spring.OptionalObjectsController: the host's record of beans
// a configuration may leave out; this host leaves none out, so it only travels with the context.
package org.mule.config.spring;

public class OptionalObjectsController {
}
