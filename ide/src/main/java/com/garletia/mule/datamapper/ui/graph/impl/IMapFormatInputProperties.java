/*
 * Describes the input side of a map format: the shared map format settings plus error-policy and
 * trim support, with no members of its own.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IErrorPolicyAware;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;

public interface IMapFormatInputProperties extends IMapFormatProperties, IErrorPolicyAware , ITrimPropertyAware {

}
