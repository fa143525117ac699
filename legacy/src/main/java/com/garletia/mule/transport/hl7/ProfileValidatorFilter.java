package com.garletia.mule.transport.hl7;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.conf.check.DefaultValidator;
import ca.uhn.hl7v2.conf.parser.ProfileParser;
import ca.uhn.hl7v2.conf.spec.RuntimeProfile;
import ca.uhn.hl7v2.model.Message;

import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleMessage;
import org.mule.api.routing.filter.Filter;

/**
 * Accepts a message only if it conforms to the conformance profile found on the class path under the
 * configured name. The problems of a rejected message are kept as an HL7ValidationException in the
 * invocation property "HL7:ERR", where the exception strategy reads them for its ACK.
 */
public class ProfileValidatorFilter implements Filter
{
    private static final Log logger = LogFactory.getLog(ProfileValidatorFilter.class);

    private String profile;

    @Override
    public boolean accept(MuleMessage message)
    {
        HL7Exception[] exceptions;
        try
        {
            // Parsed without strong validation, so the profile alone decides whether the message
            // is accepted.
            Message hl7Msg = HL7FormatConverter.toHAPIMessage(message.getPayload(), false);
            // The profile is parsed again from the class path for every message.
            RuntimeProfile rtp = new ProfileParser(false).parseClasspath(profile);
            exceptions = new DefaultValidator().validate(hl7Msg, rtp.getMessage());
        }
        catch (Exception e)
        {
            logger.warn("Unable to validate message against profile " + profile, e);
            // A failure to parse or validate rejects the message as a single error, wrapped in an
            // HL7Exception unless it already is one.
            exceptions = new HL7Exception[]{e instanceof HL7Exception ? (HL7Exception) e : new HL7Exception(e)};
        }
        if (exceptions != null && exceptions.length > 0)
        {
            HL7ValidationException ex = new HL7ValidationException("Invalid message!", exceptions);
            logger.warn("Message validated, found errors: " + ex.getValidationErrorsAsString());
            // Stored before returning false, so the exception strategy can build its ACK from
            // these errors.
            message.setInvocationProperty("HL7:ERR", ex);
            return false;
        }
        return true;
    }

    public String getProfile()
    {
        return profile;
    }

    public void setProfile(String profile)
    {
        this.profile = profile;
    }
}
