// Stand-in for the host's MuleVersion: parses "major.minor.revision[-suffix]" and compares base versions.
package org.mule.runtime.api.meta;

import java.util.Objects;

public class MuleVersion {

  private final int major;
  private final int minor;
  private final int revision;
  private final String suffix;

  public MuleVersion(String version) {
    String base = version;
    String sfx = null;
    int dash = version.indexOf('-');
    if (dash >= 0) {
      base = version.substring(0, dash);
      sfx = version.substring(dash + 1);
    }
    String[] parts = base.split("\\.");
    try {
      major = Integer.parseInt(parts[0]);
      minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
      revision = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
    } catch (NumberFormatException e) {
      throw new IllegalArgumentException("Invalid version: " + version, e);
    }
    suffix = sfx;
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public int getRevision() {
    return revision;
  }

  /** Same major and minor number. */
  public boolean sameBaseVersion(MuleVersion other) {
    return major == other.major && minor == other.minor;
  }

  /** Major and minor number at least those of the given version. */
  public boolean atLeastBase(MuleVersion other) {
    return major > other.major || (major == other.major && minor >= other.minor);
  }

  /** This version is the given one or later (major, minor, revision). */
  public boolean atLeast(String version) {
    MuleVersion other = new MuleVersion(version);
    if (major != other.major) {
      return major > other.major;
    }
    if (minor != other.minor) {
      return minor > other.minor;
    }
    return revision >= other.revision;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof MuleVersion)) {
      return false;
    }
    MuleVersion other = (MuleVersion) o;
    return major == other.major && minor == other.minor && revision == other.revision && Objects.equals(suffix, other.suffix);
  }

  @Override
  public int hashCode() {
    return Objects.hash(major, minor, revision, suffix);
  }

  @Override
  public String toString() {
    return major + "." + minor + (revision >= 0 ? "." + revision : "") + (suffix != null ? "-" + suffix : "");
  }
}
