/*
 * Combines the JSON format properties with the error-policy and trim-property interfaces, and adds
 * no members of its own.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IJSONFormatInputProperties extends IJSONFormatProperties, IErrorPolicyAware, ITrimPropertyAware {

}
