// Stand-in for the RAML parser interface org.mule.raml.interfaces.model.IResource: called members only.
package org.mule.raml.interfaces.model;

public interface IResource {
    String getUri();
}
