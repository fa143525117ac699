package com.garletia.mule.runtime.gw.policies.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.FileUtils;

/**
 * Writes a policy's encrypted properties to encrypted-properties.yaml in its folder, one "key: 'value'" line each, which
 * the policy's secure properties read. Nothing is written when there are none.
 */
public class EncryptedPropertiesSerializer {

  static final String FILE_NAME = "encrypted-properties.yaml";

  public void store(Map<String, Object> properties, File destFolder) throws IOException {
    if (properties == null || properties.isEmpty()) {
      return;
    }
    StringBuilder yaml = new StringBuilder();
    // Single quotes are doubled as YAML single-quoted scalars require, so it's becomes 'it''s'.
    // Keys are written unquoted, and a null value is written as 'null'.
    properties.forEach((key, value) -> yaml.append(key).append(": '")
        .append(String.valueOf(value).replace("'", "''")).append("'\n"));
    // Replaces any existing file.
    FileUtils.writeStringToFile(new File(destFolder, FILE_NAME), yaml.toString(), StandardCharsets.UTF_8);
  }
}
