// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common.metadata;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StringBasedSchemaProvider {
    private final List<String> schemas;
    private final Charset charset;

    public StringBasedSchemaProvider(List<String> schemas, Charset charset, URL sourceUri) {
        this.schemas = schemas;
        this.charset = charset;
    }

    public List<InputStream> getSchemas() {
        List<InputStream> streams = new ArrayList<>();
        for (String schema : schemas) streams.add(new ByteArrayInputStream(schema.getBytes(charset)));
        return streams;
    }
}
