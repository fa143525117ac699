/*
 * Append transformer whose parent constructor receives the static suffix " inbound".
 */
package com.garletia.mule.tck.testmodels;

public class InboundAppendTransformer extends StringAppendTransformer
{
    public static String APPEND_STRING = " inbound";

    public InboundAppendTransformer()
    {
        super(APPEND_STRING);
    }
}
