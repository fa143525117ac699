// Stand-in for the older-generation host's org.mule.api.construct.FlowConstructAware: called members only.
package org.mule.api.construct;

public interface FlowConstructAware {
    void setFlowConstruct(FlowConstruct flowConstruct);
}
