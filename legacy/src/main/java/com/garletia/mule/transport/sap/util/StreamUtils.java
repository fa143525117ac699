package com.garletia.mule.transport.sap.util;

import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.sap.conn.idoc.IDocConversionException;
import com.sap.conn.idoc.IDocFieldNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transformer.TransformerException;
import org.mule.api.transport.OutputHandler;
import org.mule.config.i18n.CoreMessages;
import org.mule.transport.NullPayload;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Util class for generic static methods regarding Streams.
 */
public class StreamUtils {
    private static final Logger logger = LoggerFactory.getLogger(StreamUtils.class);

    private StreamUtils() {
        // Util class: not instantiable
    }

    private static final Predicate<Object> VALID_TYPES = Predicates.or(ImmutableList.<Predicate<Object>>builder()
            .add(Predicates.instanceOf(String.class))
            .add(Predicates.instanceOf(byte[].class))
            .add(Predicates.instanceOf(InputStream.class))
            .add(Predicates.instanceOf(ByteArrayOutputStream.class))
            .add(Predicates.instanceOf(OutputHandler.class))
            .build());

    /**
     * @return true if the received <code>obj</code> is of valid types for an XML input, false otherwise.
     */
    public static boolean isValidXmlType(Object obj) {
        return VALID_TYPES.apply(obj);
    }

    private static final Predicate<Object> VALID_FUNCTION_EXCEPTIONS = Predicates.or(
            ImmutableList.<Predicate<Object>>builder()
                    .add(Predicates.instanceOf(SapException.class))
                    .add(Predicates.instanceOf(SapXmlParserException.class))
                    .build());
    private static final Predicate<Object> VALID_IDOC_EXCEPTIONS = Predicates.or(
            ImmutableList.<Predicate<Object>>builder()
                    .add(Predicates.instanceOf(IDocConversionException.class))
                    .add(Predicates.instanceOf(IDocFieldNotFoundException.class))
                    .build());

    /**
     * Indicates whether the given {@link Exception} is one of the valid types.
     *
     * @param obj A potential {@link Exception} that could be either a valid sap/idoc exception or generic exception
     * @return true if the received <code>obj</code> is a valid sap/idoc exception, false otherwise.
     */
    public static boolean isValidFunctionException(Object obj) {
        return VALID_FUNCTION_EXCEPTIONS.apply(obj);
    }

    public static boolean isValidIDocException(Object obj) {
        return VALID_IDOC_EXCEPTIONS.apply(obj);
    }

    /**
     * <p>Takes an instance of a valid type and returns the InputStream, such that it can be parsed
     * as a SAX parser source.</p>
     *
     * @param obj   An instance of {@link InputStream}, {@link String}, a byte[] array,
     *              {@link ByteArrayOutputStream} or {@link OutputHandler}
     * @param event the MuleEvent used when writing an {@link OutputHandler} payload.
     * @return An InputStream prepared to be read as XML source
     */
    public static InputStream toInputStream(Object obj, String encoding, MuleEvent event) throws TransformerException, IOException {
        if (obj instanceof byte[]) {
            try {
                logger.debug("About to parse: {}", new String((byte[]) obj, encoding));
            } catch (UnsupportedEncodingException e) {
                logger.error("Could not log output using UTF-8 encoding.", e);
                throw new TransformerException(CoreMessages.transformFailed(obj.getClass().getName(), "Input stream encoding."), e);
            }
            return new ByteArrayInputStream((byte[]) obj);
        }

        if (obj instanceof String) {
            logger.debug("About to parse: {}", obj);
            try {
                return new ByteArrayInputStream(((String) obj).getBytes(encoding));
            } catch (UnsupportedEncodingException ex) {
                logger.error("Invalid encoding {}. Using default encoding.", encoding, ex);
                throw ex;
            }
        }

        if (obj instanceof InputStream) {
            logger.debug("About to parse: {}", obj.getClass().getName());
            return (InputStream) obj;
        }

        if (obj instanceof ByteArrayOutputStream) {
            logger.debug("About to parse: {}", obj.getClass().getName());
            return new ByteArrayInputStream(((ByteArrayOutputStream) obj).toByteArray());
        }

        if (obj instanceof OutputHandler) {
            logger.debug("About to parse: {}", obj.getClass().getName());
            final OutputHandler outputHandler = (OutputHandler) obj;
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            outputHandler.write(event, out);
            return new ByteArrayInputStream(out.toByteArray());
        }

        if (obj == null || NullPayload.getInstance().equals(obj)) {
            logger.warn("Object is null. Ignoring conversion to input stream.");
            return null;
        } else {
            logger.error("Unsupported object class: {}", obj.getClass().getName());
            return null;
        }
    }

    /**
     * <p>Chooses a valid encoding from the received <code>MuleEvent</code>.</p>
     * <p>If the <code>ImmutableEndpoint</code> encoding is not the default encoding, then it is
     * enforced to use this one. Otherwise, the <code>MuleEvent</code> encoding is used.</p>
     *
     * @param event    Event to obtain the MuleContext
     * @param endpoint The endpoint where the MuleMessage arrives.
     * @return A suitable encoding that can be used to read the payload.
     */
    public static String chooseValidEncoding(MuleEvent event, ImmutableEndpoint endpoint) {
        String encoding = endpoint.getEncoding().equals(getDefaultEncoding(event.getMuleContext())) ?
                event.getEncoding() :
                endpoint.getEncoding();
        return encoding;
    }

    public static String getDefaultEncoding(MuleContext muleContext) {
        return muleContext != null ? muleContext.getConfiguration().getDefaultEncoding() : System.getProperty("mule.encoding");
    }

}
