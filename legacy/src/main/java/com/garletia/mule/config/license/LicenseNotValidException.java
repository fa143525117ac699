/*
 * Unchecked Mule runtime exception raised when the license does not allow a feature; callers
 * supply the localized message and, optionally, the underlying cause.
 */
package com.garletia.mule.config.license;

import org.mule.api.MuleRuntimeException;
import org.mule.config.i18n.Message;

public class LicenseNotValidException extends MuleRuntimeException{

    public LicenseNotValidException(Message message, Throwable cause) {
        super(message, cause);
    }

    public LicenseNotValidException(Message message) {
        super(message);
    }
}
