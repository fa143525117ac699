package com.garletia.mule.transport.hl7.processors;

import com.garletia.mule.transport.epic.processors.EpicBridgesCreateMessageComponent;

/**
 * Replaces the payload with a new, empty HL7 message of the configured type; the same component as the
 * Epic transport's.
 */
public class HL7CreateMessageComponent extends EpicBridgesCreateMessageComponent
{
}
