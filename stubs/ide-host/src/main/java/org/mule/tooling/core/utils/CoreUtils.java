// Stand-in for org.mule.tooling.core.utils.CoreUtils (the IDE that hosts the data-mapping editor): called members only.
package org.mule.tooling.core.utils;

public class CoreUtils {
  public static java.lang.String pathDecoder(java.lang.String path, java.lang.String encoding) throws java.io.UnsupportedEncodingException { return java.net.URLDecoder.decode(path, encoding); }
}
