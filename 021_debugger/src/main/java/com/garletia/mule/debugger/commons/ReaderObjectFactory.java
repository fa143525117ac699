/*
 * Buffers a Reader's contents as bytes through Mule's ReaderInputStream so that a new Reader can
 * be produced on every createObject call.
 */
package com.garletia.mule.debugger.commons;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

import org.apache.commons.io.IOUtils;
import org.mule.config.ReaderInputStream;

public class ReaderObjectFactory implements IObjectFactory<Reader>
{
    private byte[] content;

    public ReaderObjectFactory(Reader payload)
    {
        super();
        updateObject(payload);
    }

    @Override
    public Reader createObject()
    {
        // Each call wraps a new ByteArrayInputStream over the shared array, so readers returned
        // earlier keep their own position.
        return new InputStreamReader(new ByteArrayInputStream(content));
    }

    @Override
    public void updateObject(Reader content)
    {
        ReaderInputStream readerInputStream = new ReaderInputStream(content);
        try
        {
            // Reads the Reader through to its end. On IOException, content keeps its previous
            // value.
            this.content = IOUtils.toByteArray(readerInputStream);
        }
        catch (IOException e)
        {

        }
    }
}
