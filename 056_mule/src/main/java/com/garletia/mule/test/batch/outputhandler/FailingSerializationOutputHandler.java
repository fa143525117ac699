/*
 * An output handler whose write succeeds like its parent's, emitting the name's bytes, while the
 * instance itself cannot be serialized because of the class loader field it holds.
 */
package com.garletia.mule.test.batch.outputhandler;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.runtime.core.api.event.CoreEvent;

public class FailingSerializationOutputHandler extends SimpleOutputHandler {

    // a class loader is not serializable, so serializing this handler fails
    private final ClassLoader tccl = Thread.currentThread().getContextClassLoader();

    public FailingSerializationOutputHandler(String name) {
        super(name);
    }

    @Override
    public void write(CoreEvent event, OutputStream out) throws IOException {
        out.write(name.getBytes());
    }
}
