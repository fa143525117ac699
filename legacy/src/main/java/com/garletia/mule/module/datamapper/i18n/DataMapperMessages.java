package com.garletia.mule.module.datamapper.i18n;

import org.mule.config.i18n.Message;
import org.mule.config.i18n.MessageFactory;

/**
 * Messages of the Data Mapper runtime.
 */
public class DataMapperMessages extends MessageFactory
{

    public Message createNoLicenseFound()
    {
        return createStaticMessage("No valid license found for the Data Mapper. A Mule Enterprise license with the Data Mapper feature is required.");
    }

    public Message createNoDefaultConfig(int configCount)
    {
        // configCount fills the %d; for example, 2 gives "and 2 Data Mapper configs are defined".
        return createStaticMessage("The transform element names no config and %d Data Mapper configs are defined; exactly one is required.", configCount);
    }

    public Message createReturnClassError()
    {
        return createStaticMessage("The Data Mapper return class cannot be loaded.");
    }
}
