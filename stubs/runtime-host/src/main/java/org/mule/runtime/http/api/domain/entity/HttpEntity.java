// Stand-in for the runtime host's HTTP entity: called members only.
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;
import java.io.InputStream;

public interface HttpEntity {

  InputStream getContent();

  byte[] getBytes() throws IOException;
}
