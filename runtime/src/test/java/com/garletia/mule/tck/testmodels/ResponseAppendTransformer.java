/*
 * Append transformer that hands the static suffix " response" to its parent constructor.
 */
package com.garletia.mule.tck.testmodels;

public class ResponseAppendTransformer extends StringAppendTransformer
{
    public static String APPEND_STRING = " response";

    public ResponseAppendTransformer()
    {
        super(APPEND_STRING);
    }
    
}
