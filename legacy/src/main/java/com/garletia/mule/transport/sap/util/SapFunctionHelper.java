package com.garletia.mule.transport.sap.util;

import org.intellij.lang.annotations.RegExp;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>Holds SAP Function specific constants, properties and utility methods.</p>
 */
public final class SapFunctionHelper {

    private static final Logger logger = LoggerFactory.getLogger(SapFunctionHelper.class);

    private static String globalObjectName;

    public static final String ENCODED_SLASH_FOR_XML = "";
    public static final String ENCODED_CODE_DIGIT_START = "";
    public static final String XML_VERSION_1_0 = "";
    public static final String XML_VERSION_1_1 = "";
    
    @RegExp
    public static final String XML_PATTERN_1_0 = "";
    
    @RegExp
    public static final String XML_PATTERN_1_1 = "";

    private SapFunctionHelper() {
    }

    public static String getGlobalObjectName() {
        return globalObjectName;
    }

    public static void setGlobalObjectName(String globalObjectName) {
        SapFunctionHelper.globalObjectName = globalObjectName;
    }
    
    /**
     * <p>Replaces special characters in the given string with characters that are allowed in XML element names.
     * This replacement needs to be reversible.
     * Also prefixes the string if it begins with a digit.</p>
     *
     * @param name the String to encode 
     * @return An XmlElement name compatible form of the given <code>String</code>
     */
    public static String encodeSapObjectName(String name) {
        if(StringUtils.isNotBlank(name)) {
            String encoded = StringUtils.replace(name, "", ENCODED_SLASH_FOR_XML);
            if (Character.isDigit(encoded.charAt(0))) {
                encoded = ENCODED_CODE_DIGIT_START + encoded;
            }
            return encoded;
        } else {
            throw new IllegalArgumentException("");
        }
    }

    /**
     * <p>Reverses the transformation done by {@link SapFunctionHelper#encodeSapObjectName(String) }.</p>
     *
     * @param name the String to decode
     * @return A decoded form of the given <code>String</code>
     */
    public static String decodeSapObjectName(String name) {
        if(StringUtils.isNotBlank(name)) {
            String decoded = name;
            if(decoded.startsWith(ENCODED_CODE_DIGIT_START)) {
                decoded = decoded.substring(ENCODED_CODE_DIGIT_START.length(), decoded.length());
            }
            decoded = StringUtils.replace(decoded, "", ENCODED_SLASH_FOR_XML);
            return decoded;
        } else {
            throw new IllegalArgumentException("");
        }
    }

    /**
     * Cleans up names that are used as tag names, replacing characters that
     * are not valid for names in the given XML version (1.0 or 1.1).
     *
     * @param text       The text that is going to be sanitized
     * @param replaceStr The String that is going to be used as replacement
     * @param xmlVersion The XML version to apply the clean according to its valid codes
     * @return The given <code>String</code> with any invalid character, if applicable, replaced by the given String <code>replaceStr</code>
     */
    public static String cleanInvalidXmlChars(String text, String replaceStr, String xmlVersion) {
        logger.debug("", xmlVersion);
        if (XML_VERSION_1_0.equals(xmlVersion)) {
            return text.replaceAll(XML_PATTERN_1_0, replaceStr);
        } else if (XML_VERSION_1_1.equalsIgnoreCase(xmlVersion)) {
            return text.replaceAll(XML_PATTERN_1_1, replaceStr);
        } else {
            throw new IllegalArgumentException(String.format("", xmlVersion));
        }
    }
}
