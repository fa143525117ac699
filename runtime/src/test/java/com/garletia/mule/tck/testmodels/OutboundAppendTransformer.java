/*
 * Append transformer whose parent constructor receives the static suffix " outbound".
 */
package com.garletia.mule.tck.testmodels;

public class OutboundAppendTransformer extends StringAppendTransformer
{
    public static String APPEND_STRING = " outbound";

    public OutboundAppendTransformer()
    {
        super(APPEND_STRING);
    }
}
