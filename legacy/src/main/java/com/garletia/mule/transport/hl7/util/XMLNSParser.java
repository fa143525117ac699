package com.garletia.mule.transport.hl7.util;

import com.garletia.mule.transport.epic.util.EpicXMLParser;

/**
 * XML parser that also takes XML messages whose elements carry no namespace: the same parser as the Epic
 * transport's.
 */
public class XMLNSParser extends EpicXMLParser
{
}
