/*
 * Declares the extension's one configuration, named config, which exposes the operations of
 * MulesoftSapOperations and accepts one string parameter.
 */
package com.garletia.mule.tests.sap;

import org.mule.runtime.extension.api.annotation.Configuration;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.param.Optional;
import org.mule.runtime.extension.api.annotation.param.Parameter;

@Operations(MulesoftSapOperations.class)
@Configuration(name="config")
public class MulesoftSapConfig {

    /**
     * Optional, so a config element may omit it and the field then stays unset.
     */
    @Parameter
    @Optional
    private String parameter;
}
