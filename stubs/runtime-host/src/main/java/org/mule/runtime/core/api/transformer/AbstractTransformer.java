// Stand-in for the runtime host's AbstractTransformer: transform() hands the source to the
// subclass's doTransform with the default encoding (UTF-8).
package org.mule.runtime.core.api.transformer;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public abstract class AbstractTransformer {

  public Object transform(Object src) throws TransformerException {
    return transform(src, StandardCharsets.UTF_8);
  }

  public Object transform(Object src, Charset encoding) throws TransformerException {
    return doTransform(src, encoding);
  }

  protected abstract Object doTransform(Object src, Charset encoding) throws TransformerException;
}
