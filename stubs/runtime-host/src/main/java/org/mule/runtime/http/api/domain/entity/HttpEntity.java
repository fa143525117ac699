// Stand-in for the runtime host's HTTP message body.
package org.mule.runtime.http.api.domain.entity;

import java.io.IOException;

public interface HttpEntity {

  byte[] getBytes() throws IOException;
}
