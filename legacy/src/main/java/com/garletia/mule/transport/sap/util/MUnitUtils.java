/*
 * Reports whether the mule.testingMode system property is true, reading it once when the class
 * loads.
 */
package com.garletia.mule.transport.sap.util;

import org.apache.xmlbeans.SystemProperties;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MUnitUtils {

    private static final Logger logger = LoggerFactory.getLogger(MUnitUtils.class);

    private static final String MULE_TESTING_MODE_PROPERTY = "mule.testingMode";

    /**
     * Boolean.valueOf is true only for "true" in any letter case; later changes to the property
     * are not seen.
     */
    private static final boolean MULE_TESTING_MODE = Boolean.valueOf(SystemProperties.getProperty(MULE_TESTING_MODE_PROPERTY, "false"));

    private MUnitUtils() {
    }

    public static boolean isTestingMode() {
        logger.debug("Testing mode is {}", (MULE_TESTING_MODE ? "ENABLED" : "DISABLED"));
        return MULE_TESTING_MODE;
    }
}
