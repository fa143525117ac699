/*
 * Static helpers for the scenario tests: they build local base URLs from port strings, turn
 * property names into -M-D runtime options, resolve classpath resources to file paths, and create
 * randomly named folders and queue names. The placeholder constants match the DynamicPort names
 * used by MerlinSubscriberMockTestCase.
 */
package com.garletia.mule.distributions.server.integration.scenarios.nasdaqpoc;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.mule.runtime.core.api.util.IOUtils;
import org.mule.runtime.core.api.util.UUID;

public class NasdaqPOCTestUtils
{
    public static final String TEST_INFRASTRUCTURE_HTTP_PORT_PLACEHOLDER = "test.infrastructure.http.port";
    public static final String SYSTEM_API_HTTP_PORT_PLACEHOLDER = "system.api.http.port";

    public static final String NOTIFICATION_PROCESS_HTTP_PORT_PLACEHOLDER = "notification.process.http.port";

    public static final String SUBSCRIBER_HTTP_PORT_PLACEHOLDER = "subscriber.http.port";

    public static String getTestInfrastructureBaseUrl(String testInfrastructureHttpPort)
    {
        return "http://127.0.0.1:" + testInfrastructureHttpPort + "/infrastructure";
    }

    public static String getSystemApiBaseUrl(String systemApiHttpPort)
    {
        return "http://127.0.0.1:" + systemApiHttpPort + "/api/v1/system";
    }

    public static String getNotificationProcessBaseUrl(String notificationProcessHttpPort)
    {
        return "http://127.0.0.1:" + notificationProcessHttpPort + "/api/v1/notifications";
    }

    public static String getSuscriberBaseUrl(String subscriberHttpPort)
    {
        return "http://127.0.0.1:" + subscriberHttpPort + "/api/v1/subscriber";
    }

    public static String asProperty(String propertyName)
    {
        // For example test.infrastructure.http.port becomes -M-Dtest.infrastructure.http.port.
        String option = "-M-D%s";
        return String.format(option, propertyName);
    }

    public static File createAppTemporaryFolder()
    {
        // Named by a fresh UUID under the system temp directory, so each call gets its own folder.
        File tempFolder = new File(FileUtils.getTempDirectory(), UUID.getUUID());
        tempFolder.mkdirs();
        return tempFolder;
    }

    public static String getTestResourcePath(String fileName)
    {
        try
        {
            // Resolved through MerlinSubscriberMockTestCase's class; any failure, including a
            // missing resource, is rethrown as a RuntimeException naming the file.
            return new File(IOUtils.getResourceAsUrl(fileName, MerlinSubscriberMockTestCase.class).toURI()).getPath();
        }
        catch (Exception e)
        {
            throw new RuntimeException("Couldn't obtain '" + fileName + "' test Resource Path working directory");
        }
    }

    public static String generateQueueName() {
        // First 7 characters of a random UUID, all hexadecimal since the first dash sits at index
        // 8, e.g. 3f2a9c1.
        return java.util.UUID.randomUUID().toString().substring(0, 7);
    }
}
