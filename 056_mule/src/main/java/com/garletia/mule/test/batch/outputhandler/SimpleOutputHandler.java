/*
 * Base output handler that writes its name as bytes in the platform default charset; subclasses
 * reach the protected name field to reuse or replace this write behaviour.
 */
package com.garletia.mule.test.batch.outputhandler;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.api.message.OutputHandler;

public class SimpleOutputHandler implements OutputHandler {

    protected String name;

    public SimpleOutputHandler(String name) {
        this.name = name;
    }

    @Override
    public void write(CoreEvent event, OutputStream out) throws IOException {
        out.write(name.getBytes());
    }

    public String getName() {
        return name;
    }
}
