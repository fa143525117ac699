// Stand-in for the older-generation host's org.mule.api.service.Service: called members only.
package org.mule.api.service;

import org.mule.api.construct.FlowConstruct;

public interface Service extends FlowConstruct {
}
