package com.garletia.mule.transport.hl7.transformers;

import com.garletia.mule.transport.hl7.HL7Encoding;
import com.garletia.mule.transport.hl7.ValidationLevel;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.AttributeEvaluator;

/**
 * Converts the payload to an encoding chosen per message, with both the encoding and the
 * validation level given as expressions.
 */
public class HL7EncodingTransformer extends AbstractMessageTransformer{


    /**
     * Required at transform time: when unset, resolveValue throws a NullPointerException, reported
     * as a TransformerException.
     */
    private AttributeEvaluator hl7Encoding;

    private AttributeEvaluator validation;

    @Override
    public void initialise() throws InitialisationException {
        // The base class is initialised first; the evaluators then use the expression manager of
        // its muleContext.
        super.initialise();
        // Either evaluator may be unset at startup; transformMessage needs the encoding, while an
        // unset validation means no strong validation.
        if (hl7Encoding != null){
            hl7Encoding.initialize(muleContext.getExpressionManager());
        }
        if (validation != null){
            validation.initialize(muleContext.getExpressionManager());
        }

    }

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException {
        try {
            // Validation is enabled only when the resolved level equals the STRONG level value;
            // any other value, including null or no validation set, disables it.
            return HL7FormatConverter.toDefaultEncoding(message.getPayload(), HL7Encoding.valueOf((String) hl7Encoding.resolveValue(message)), ValidationLevel.isStrong(validation, message));
        }
        catch (Exception e) {
            // An unknown encoding name, such as "xml" where valueOf is case-sensitive, throws
            // IllegalArgumentException; like a non-String result, it is wrapped here.
            throw new TransformerException(this, e);
        }
    }

    public AttributeEvaluator getHl7Encoding() {
        return hl7Encoding;
    }

    public void setHl7Encoding(AttributeEvaluator hl7encoding) {
        this.hl7Encoding = hl7encoding;
    }

    public AttributeEvaluator getValidation() {
        return validation;
    }

    public void setValidation(AttributeEvaluator validation) {
        this.validation = validation;
    }
}
