/*
 * An output handler whose write always throws an IOException, so any attempt to stream its content
 * fails without writing bytes.
 */
package com.garletia.mule.test.batch.outputhandler;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.runtime.core.api.event.CoreEvent;

public class FailingWriteOutputHandler extends SimpleOutputHandler {

    public FailingWriteOutputHandler(String name) {
        super(name);
    }

    @Override
    public void write(CoreEvent event, OutputStream out) throws IOException {
        throw new IOException("write");
    }
}
