// Stand-in for the runtime host's error of an event.
package org.mule.runtime.api.message;

import java.io.Serializable;

public interface Error extends Serializable {

  String getDescription();

  Throwable getCause();
}
