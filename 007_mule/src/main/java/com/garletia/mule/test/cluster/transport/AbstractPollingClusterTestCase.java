/*
 * Checks that polling in a cluster delivers each input once: the test has a subclass write ten
 * inputs through createInputFile, reads ten messages from the "out" queue, then expects a further
 * read to time out. The collected payloads must equal message-0 through message-9.
 */
package com.garletia.mule.test.cluster.transport;

import com.garletia.mule.test.cluster.AbstractClusterTestCase;

import java.io.File;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.hamcrest.core.Is;
import org.hamcrest.core.IsNull;
import org.junit.Assert;
import org.junit.Ignore;
import org.junit.Test;
import org.mule.functional.api.component.TestConnectorQueueHandler;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.core.api.util.FileUtils;

public abstract class AbstractPollingClusterTestCase extends AbstractClusterTestCase
{
    /**
     * The TreeSet sorts payloads and drops duplicates, so a repeated delivery leaves fewer than
     * ten entries and the final loop fails.
     */
    private Set<String> payloads = new TreeSet<>();
    private String config;

    public AbstractPollingClusterTestCase()
    {
    }

    public AbstractPollingClusterTestCase(Boolean clientModeEnabled, Boolean fipsEnabled) {
        super(clientModeEnabled, fipsEnabled);
    }

    @Override
    protected String getConfigFile()
    {
        return "com/garletia/mule/cluster/functional/synchronous-cluster-polling-config.xml";
    }

    @Test
    @Ignore("EE-3697")
    public void consumeAllFilesButNotDuplicateMessages() throws Exception
    {
        TestConnectorQueueHandler queueHandler = new TestConnectorQueueHandler(registry);

        for (int i = 0; i < 10; i++)
        {
            createInputFile("message-" + i);
        }

        for (int i = 0; i < 10; i++)
        {
            Message message = queueHandler.read("out", 5000L).getMessage();
            Assert.assertThat(message, IsNull.notNullValue());
            payloads.add((String) message.getPayload().getValue());
        }

        // An eleventh read must return null within 5000 ms, showing no extra copy arrived.
        Message message = queueHandler.read("out", 5000L).getMessage();
        Assert.assertThat(message, IsNull.nullValue());

        Iterator<String> iterator = payloads.iterator();

        // Sorted string order matches 0..9 only because every index is a single digit.
        for (int i = 0; i < 10; i++)
        {
            Assert.assertThat(iterator.next(), Is.is("message-" + i));
        }
    }

    protected abstract void createInputFile(String content) throws Exception;

    protected static File createFolder(String name)
    {
        File result = FileUtils.newFile(name);
        // Deleting first clears a leftover empty folder; File.delete leaves a non-empty directory
        // in place.
        result.delete();
        result.mkdir();
        result.deleteOnExit();
        return result;
    }
}
