package com.garletia.mule.runtime.gw.policies.offline;

import com.garletia.mule.runtime.gw.policies.serialization.OfflinePolicyDeserializationException;

import java.io.File;

/**
 * Checks that a file dropped in the offline policies folder can be a policy definition: a readable, non-empty .json file.
 */
public class OfflinePolicyDefinitionValidator {

  private OfflinePolicyDefinitionValidator() {}

  public static void validate(File definitionFile) {
    // The extension check is case-sensitive and runs before any file system access, so
    // "policy.JSON" is rejected even if it is readable.
    if (!definitionFile.getName().endsWith(".json")) {
      throw new OfflinePolicyDeserializationException("Invalid extension of offline policy definition "
          + definitionFile.getName() + ": a .json file is expected");
    }
    // A directory fails isFile, and a zero-byte file fails the length check. Both give the same
    // "cannot be read" error.
    if (!definitionFile.isFile() || !definitionFile.canRead() || definitionFile.length() == 0) {
      throw new OfflinePolicyDeserializationException("Offline policy definition " + definitionFile + " cannot be read");
    }
  }
}
