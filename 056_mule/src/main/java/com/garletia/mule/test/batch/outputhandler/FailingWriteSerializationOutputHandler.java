/*
 * Combines both failures: the class loader field inherited from FailingSerializationOutputHandler
 * blocks serialization, and write always throws an IOException.
 */
package com.garletia.mule.test.batch.outputhandler;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.runtime.core.api.event.CoreEvent;

public class FailingWriteSerializationOutputHandler extends FailingSerializationOutputHandler {

    public FailingWriteSerializationOutputHandler(String name) {
        super(name);
    }

    @Override
    public void write(CoreEvent event, OutputStream out) throws IOException {
        throw new IOException("write");
    }
}
