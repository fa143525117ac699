package com.garletia.mule.distribution.assembly.descriptor;

/**
 * One file of an assembly as listed in its descriptor: the path inside the assembly, its size in bytes and the
 * hex SHA-256 of its content.
 */
public class AssemblyEntry {

  private final String name;
  private final long size;
  private final String sha256;

  /**
   * The constructor stores the values as given and checks none of them, so a null name or hash is
   * kept as is.
   */
  public AssemblyEntry(String name, long size, String sha256) {
    this.name = name;
    this.size = size;
    this.sha256 = sha256;
  }

  public String getName() {
    return name;
  }

  public long getSize() {
    return size;
  }

  public String getSha256() {
    return sha256;
  }
}
