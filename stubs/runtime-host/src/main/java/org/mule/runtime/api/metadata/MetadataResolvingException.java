// Stand-in for the host's MetadataResolvingException.
package org.mule.runtime.api.metadata;

import org.mule.runtime.api.exception.MuleException;

public class MetadataResolvingException extends MuleException {

  public MetadataResolvingException(String message) {
    super(message);
  }
}
