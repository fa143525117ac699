// Stand-in for the runtime host type org.mule.runtime.api.meta.model.parameter.ParameterRole: called members only.
package org.mule.runtime.api.meta.model.parameter;

public enum ParameterRole { BEHAVIOUR, CONTENT, PRIMARY_CONTENT }
