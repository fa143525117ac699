// Stand-in for the runtime host's JDK version reader: parses the java.version system property.
package org.mule.runtime.core.internal.util.version;

public class JdkVersionUtils {

  public static JdkVersion getJdkVersion() {
    return new JdkVersion(System.getProperty("java.version"));
  }

  public static class JdkVersion {

    private final Integer major;
    private final Integer minor;

    public JdkVersion(String version) {
      String[] parts = version.split("[._\\-+]");
      this.major = Integer.valueOf(parts[0]);
      this.minor = parts.length > 1 && parts[1].matches("\\d+") ? Integer.valueOf(parts[1]) : 0;
    }

    public Integer getMajor() {
      return major;
    }

    public Integer getMinor() {
      return minor;
    }
  }
}
