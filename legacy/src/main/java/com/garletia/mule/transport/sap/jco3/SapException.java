package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;

/**
 * A failure of the SAP transport's own work (an unknown function or IDoc, XML that cannot be parsed,
 * a template with unreplaced variables, a wrapped JCo or I/O failure). The type tells callers which
 * kind it is, e.g. SapConnector maps INVALID_SAP_OBJECT to an unknown metadata key.
 */
public class SapException extends Exception {

    /**
     * Keep this value when fields change so that serialized instances stay readable.
     */
    private static final long serialVersionUID = -2101784536472931064L;

    /**
     * Callers branch on this type rather than on the message text.
     */
    public enum ExceptionType {
        GENERIC, XML_PARSING, INVALID_SAP_OBJECT, UNREPLACED_VARIABLES
    }

    private final ExceptionType type;

    /**
     * The cast picks the String constructor, because a bare null would be ambiguous with the
     * Throwable one. The result has a null message and type GENERIC.
     */
    public SapException() {
        this((String) null);
    }

    public SapException(Throwable cause) {
        super(cause);
        this.type = ExceptionType.GENERIC;
    }

    public SapException(String message, Throwable cause) {
        super(message, cause);
        this.type = ExceptionType.GENERIC;
    }

    public SapException(String message) {
        this(message, ExceptionType.GENERIC);
    }

    public SapException(String message, ExceptionType type) {
        super(message);
        this.type = type;
    }

    /**
     * The message is the prefix followed by the cause's message.
     */
    public SapException(String causePrefix, ExceptionType type, Throwable cause) {
        // A null cause gives only the prefix. For example, prefix "Couldn't get the JCo
        // repository" and cause message "timeout" give "Couldn't get the JCo repository: timeout".
        super(cause == null ? causePrefix : causePrefix + ": " + cause.getMessage(), cause);
        this.type = type;
    }

    public ExceptionType type() {
        return type;
    }

    /**
     * Returns the parser subclass, so callers catching SapXmlParserException see XML failures.
     */
    public static SapXmlParserException xmlParsingException(Throwable cause) {
        return new SapXmlParserException("Error parsing XML", cause);
    }

    public static SapException invalidFunction(String functionName) {
        return new SapException("Function [" + functionName + "] does not exist in SAP instance",
                ExceptionType.INVALID_SAP_OBJECT);
    }

    public static SapException invalidIDoc(IDocId iDocId) {
        return new SapException("IDoc type [" + iDocId + "] does not exist in SAP instance",
                ExceptionType.INVALID_SAP_OBJECT);
    }

    /**
     * Unlike invalidIDoc, the message also carries iDocId.dump().
     */
    public static SapException invalidIDocFullDetails(IDocId iDocId) {
        return new SapException("IDoc [" + iDocId + "] does not exist in SAP instance. Full IDoc details: "
                + iDocId.dump(), ExceptionType.INVALID_SAP_OBJECT);
    }

    public static SapException unreplacedVariables(String message) {
        return new SapException(message, ExceptionType.UNREPLACED_VARIABLES);
    }

    public static SapException wrapThrowable(String causePrefix, Throwable cause) {
        return new SapException(causePrefix, ExceptionType.GENERIC, cause);
    }
}
