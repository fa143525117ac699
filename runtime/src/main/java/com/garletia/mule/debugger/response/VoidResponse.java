/*
 * Response whose dispatch does nothing, so passing it to callCallback leaves the callback
 * untouched.
 */
package com.garletia.mule.debugger.response;

import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;

public class VoidResponse extends AbstractDebuggerResponse
{
    private static final long serialVersionUID = -6045588074982777916L;

    @Override
    public void callCallback(IDebuggerResponseCallback callback)
    {

    }
}
