package com.garletia.mule.transport.hl7;

import com.garletia.mule.transport.epic.EpicBridgesExceptionStrategy;

/**
 * The HL7 transport's exception strategy: answers the failed message with an ACK (AE for HL7 and
 * validation errors, AR otherwise), validation errors stored under "HL7:ERR" taking priority; the same
 * strategy as the Epic transport's.
 */
public class HL7ExceptionStrategy extends EpicBridgesExceptionStrategy
{
}
