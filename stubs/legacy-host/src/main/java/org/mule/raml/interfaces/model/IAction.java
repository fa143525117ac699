// Stand-in for the RAML parser interface org.mule.raml.interfaces.model.IAction (used by the host's APIkit): called members only.
package org.mule.raml.interfaces.model;

public interface IAction {
    Object getType();
    IResource getResource();
}
