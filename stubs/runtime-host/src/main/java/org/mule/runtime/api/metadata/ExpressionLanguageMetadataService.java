// Stand-in for the runtime host type org.mule.runtime.api.metadata.ExpressionLanguageMetadataService: called members only.
package org.mule.runtime.api.metadata;

import org.mule.metadata.api.model.MetadataType;
import org.mule.metadata.message.api.el.TypeBindings;
/** Works out the type an expression gives from the types of its bindings. */
public interface ExpressionLanguageMetadataService {
  MetadataType getOutputType(TypeBindings typeBindings, String expression, MessageCallback callback);
  interface MessageLocation {}
  interface MessageCallback {
    void warning(String message, MessageLocation location);
    void error(String message, MessageLocation location);
  }
}
