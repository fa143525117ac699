/*
 * Buffers an input stream's bytes so that the stream can be recreated many times; each
 * createObject call wraps the same byte array in a new ByteArrayInputStream.
 */
package com.garletia.mule.debugger.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;

public class InputStreamObjectFactory implements IObjectFactory<InputStream>
{
    private byte[] content;

    public InputStreamObjectFactory(InputStream payload)
    {
        super();
        updateObject(payload);
    }

    @Override
    public Object createObject()
    {
        return new ByteArrayInputStream(content);
    }

    @Override
    public void updateObject(InputStream content)
    {
        try
        {
            // Reads the stream to its end. On IOException the stack trace is printed and content
            // keeps its previous value, which is null when this is called from the constructor.
            this.content = IOUtils.toByteArray(content);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
