/*
 * Loads cluster properties from the ticket file, but only when the "mule.home" system property is
 * set; otherwise it returns an empty Properties. An IOException, such as a missing or unreadable
 * file, is logged at info with its message and in full at debug, and whatever was loaded before
 * the failure is still returned.
 */
package com.garletia.mule.cluster.hazelcast.config;

import com.garletia.mule.cluster.boot.ClusterCoreExtension;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.util.IOUtils;

public class ClusterTicketFileLoader {

    private static final Log logger = LogFactory.getLog(ClusterTicketFileLoader.class);

    public Properties load() {
        Properties haPropertiesFile = new Properties();

        FileInputStream ticketStream = null;
        try {

            String muleHome = System.getProperty("mule.home");
            // "mule.home" only gates the read; the file location itself comes from
            // ClusterCoreExtension.getTicketFile().
            if (muleHome != null) {
                File ticket = ClusterCoreExtension.getTicketFile();
                ticketStream = new FileInputStream(ticket);
                haPropertiesFile.load(ticketStream);
            }
        } catch (IOException e1) {
            logger.info(e1.getMessage());
            if (logger.isDebugEnabled()) {
                logger.debug(e1);
            }
        } finally {
            // The stream is still null when "mule.home" is unset or the file could not be opened;
            // closeQuietly tolerates that and suppresses close errors.
            IOUtils.closeQuietly(ticketStream);
        }

        return haPropertiesFile;
    }
}
