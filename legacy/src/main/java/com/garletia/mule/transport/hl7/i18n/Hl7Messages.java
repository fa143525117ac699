package com.garletia.mule.transport.hl7.i18n;

import org.mule.config.i18n.MessageFactory;

/**
 * <code>Hl7Messages</code> is a factory and holder of internationalised
 * message for the Hl7 transport.
 */

public class Hl7Messages extends MessageFactory
{
    /**
     * Bundle for the "hl7" message files.
     */
    private static final String BUNDLE_PATH = getBundlePath("hl7");
}
