// Stand-in for the runtime host's HTTP message body held in memory.
package org.mule.runtime.http.api.domain.entity;

public class ByteArrayHttpEntity implements HttpEntity {

  private final byte[] content;

  public ByteArrayHttpEntity(byte[] content) {
    this.content = content;
  }

  @Override
  public byte[] getBytes() {
    return content;
  }
}
