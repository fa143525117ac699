/*
 * Reads cluster properties from the ticket file, but only when the mule.base system property is
 * set. If it is unset or reading fails, the method returns an empty or partly loaded Properties
 * object instead of throwing.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import com.garletia.mule.runtime.module.cluster.internal.HazelcastClusterCoreExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class for loading cluster properties from the cluster ticket file.
 */
public class ClusterTicketFileLoader {

  private static final Logger logger = LoggerFactory.getLogger(ClusterTicketFileLoader.class);

  public Properties load() {
    Properties haPropertiesFile = new Properties();
    FileInputStream ticketStream = null;
    try {
      if (System.getProperty("mule.base") != null) {
        File ticket = HazelcastClusterCoreExtension.getTicketFile();
        ticketStream = new FileInputStream(ticket);
        haPropertiesFile.load(ticketStream);
      }
    } catch (IOException e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage());
        logger.debug("Cannot load cluster ticket file", e);
      }
    } finally {
      // closeQuietly accepts the null stream left when mule.base is unset or the file could not be
      // opened.
      IOUtils.closeQuietly(ticketStream);
    }
    return haPropertiesFile;
  }

}
