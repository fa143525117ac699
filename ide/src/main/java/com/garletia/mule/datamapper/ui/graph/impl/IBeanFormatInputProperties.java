/*
 * Describes the input side of a bean format as the bean format properties plus error-policy and
 * trim settings. It declares no members of its own.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IErrorPolicyAware;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;

public interface IBeanFormatInputProperties extends IBeanFormatProperties, IErrorPolicyAware, ITrimPropertyAware {

}
