package com.garletia.mule.framework.api.dsl.xml;

import org.mule.api.annotation.Experimental;
import org.mule.api.annotation.NoImplement;

/**
 * Describes the XML DSL of the artifact that a framework instance was built for.
 */
@Experimental
@NoImplement
public interface XmlDslInfo {
}
