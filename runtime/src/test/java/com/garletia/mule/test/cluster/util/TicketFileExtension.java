/*
 * Supplies fields annotated with TicketFile. Before use it points mule.base at a new temporary
 * directory, creates the execution folder there and writes the default cluster properties as
 * key=value lines to the ticket file location; afterwards it deletes the file and restores
 * mule.base.
 */
package com.garletia.mule.test.cluster.util;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.container.api.MuleFoldersUtil;
import org.mule.tck.junit5.AbstractResourceExtension;

public class TicketFileExtension extends AbstractResourceExtension<TicketFile, Path> {

  public static final Map<String, String> defaultProperties = new HashMap<>();

  static {
    defaultProperties.put("mule.clusterSize", "2");
    defaultProperties.put("mule.clusterSchema", "partitioned-sync2backup");
    defaultProperties.put("mule.clusterId", "clusterId");
    defaultProperties.put("mule.clusterNodeId", "1");
  }

  private String muleBaseOldValue;

  public TicketFileExtension() {
    super(TicketFile.class);
  }

  @Override
  protected Path createResource(TicketFile annotation) {
    try {
      Path muleBaseTempDir = Files.createTempDirectory("muleBase");
      // setProperty returns the previous value, or null if none was set, which disposeResource
      // uses to restore or clear the property.
      muleBaseOldValue = System.setProperty("mule.base", muleBaseTempDir.toAbsolutePath().toString());
      Files.createDirectory(MuleFoldersUtil.getExecutionFolderPath());

      File ticket = HazelcastClusterCoreExtension.getTicketFile();
      try (FileWriter fileWriter = new FileWriter(ticket)) {
        // Lines are written in HashMap iteration order, which is unspecified, one property per
        // line.
        for (String expectedKey : defaultProperties.keySet()) {
          String expectedValue = defaultProperties.get(expectedKey);
          fileWriter.write(expectedKey + "=" + expectedValue + "\n");
        }
      }
      return ticket.toPath();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void disposeResource(TicketFile annotation, Path value) {
    try {
      Files.delete(value);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }

    // A null saved value means mule.base was unset before, so it is cleared rather than set.
    if (muleBaseOldValue == null) {
      System.clearProperty("mule.base");
    } else {
      System.setProperty("mule.base", muleBaseOldValue);
    }
  }
}
