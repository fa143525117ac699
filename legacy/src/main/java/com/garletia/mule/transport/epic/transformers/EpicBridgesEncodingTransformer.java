/*
 * Converts each payload to the HL7 encoding named by a configured expression, which is evaluated
 * per message, using a shared non-validating Epic context.
 */
package com.garletia.mule.transport.epic.transformers;

import ca.uhn.hl7v2.HapiContext;

import com.garletia.mule.transport.epic.HL7Encoding;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.util.AttributeEvaluator;

public class EpicBridgesEncodingTransformer extends AbstractMessageTransformer {

	private static HapiContext hapiContext = EpicUtil.createHapiContextNoValidation();
	private AttributeEvaluator hl7Encoding;

	@Override
	public void initialise() throws InitialisationException {
		super.initialise();
		// Binds the evaluator to the expression manager so that resolveValue can evaluate
		// expressions; this is skipped when no encoding was configured.
		if (hl7Encoding != null) {
			hl7Encoding.initialize(muleContext.getExpressionManager());
		}
	}

	@Override
	public Object transformMessage(MuleMessage message, String outputEncoding)
			throws TransformerException {
		try {
			// The resolved value must be a String that exactly matches an HL7Encoding constant
			// name, such as XML. Any other value, or an unset hl7Encoding, ends in a
			// TransformerException.
			return HL7FormatConverter.convertEncoding(message.getPayload(),
					HL7Encoding.valueOf((String) hl7Encoding.resolveValue(message)), hapiContext);
		} catch (Exception e) {
			throw new TransformerException(this, e);
		}
	}

	public AttributeEvaluator getHl7Encoding() {
		return hl7Encoding;
	}

	public void setHl7Encoding(AttributeEvaluator hl7encoding) {
		hl7Encoding = hl7encoding;
	}

}
