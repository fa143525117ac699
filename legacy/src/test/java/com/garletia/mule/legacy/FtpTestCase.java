package com.garletia.mule.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.legacy.example.FtpExample;
import com.garletia.mule.transport.ftp.EEFtpConnector;
import com.garletia.mule.transport.ftp.EEFtpMessageReceiver;
import com.garletia.mule.transport.ftp.config.EEFtpNamespaceHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleMessage;
import org.mule.endpoint.DefaultEndpoint;

/**
 * The EE FTP receiver and requester against Apache FtpServer on 127.0.0.1, from just behind the license check of the
 * ftp namespace.
 */
public class FtpTestCase
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FtpServer server;
    private File in;
    private String address;
    private DefaultMuleContext context = TestHost.context("ftp");

    @Before
    public void startServer() throws Exception
    {
        in = folder.newFolder("in");
        new File(in, "done").mkdir();
        int port = FtpExample.freePort();
        server = FtpExample.server(folder.getRoot(), port);
        address = "ftp://mule:secret@127.0.0.1:" + port + "/in";
    }

    @After
    public void stopServer()
    {
        server.stop();
    }

    private File file(String name, String content, long ageMillis) throws Exception
    {
        File file = new File(in, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    @Test
    public void namespaceIsRefusedWithoutLicense()
    {
        assertThrows(RuntimeException.class, EEFtpNamespaceHandler::new);
    }

    @Test
    public void receiverMovesAndRenamesOldFilesOnly() throws Exception
    {
        file("old.txt", "old content", TimeUnit.DAYS.toMillis(3));
        file("new.txt", "new content", 0);
        EEFtpConnector connector = FtpExample.connector(context, TimeUnit.DAYS.toMillis(1));
        EEFtpMessageReceiver receiver = connector.createReceiver(null, new DefaultEndpoint(connector, address, context));
        final List<String> received = new ArrayList<String>();
        receiver.setListener(event -> {
            received.add(new String((byte[]) event.getMessage().getPayload(), StandardCharsets.UTF_8));
            return event;
        });
        receiver.poll();
        assertEquals("[old content]", received.toString());
        assertArrayEquals(new String[] {"old.txt.processed"}, new File(in, "done").list());
        assertTrue(new File(in, "new.txt").exists());
        assertFalse(new File(in, "old.txt").exists());
    }

    @Test
    public void receiverWithoutMoveDirectoryDeletesAndTakesEveryFileWithoutAge() throws Exception
    {
        file("a.txt", "a", 0);
        EEFtpConnector connector = new EEFtpConnector(context);
        connector.initialise();
        EEFtpMessageReceiver receiver = connector.createReceiver(null, new DefaultEndpoint(connector, address, context));
        receiver.poll();
        assertFalse(new File(in, "a.txt").exists());
        assertEquals(0, new File(in, "done").list().length);
    }

    @Test
    public void requesterMovesRenamesAndReadsTheMovedFile() throws Exception
    {
        file("order.csv", "1,2,3", 0);
        EEFtpConnector connector = FtpExample.connector(context, 0);
        MuleMessage message = connector.createRequester(new DefaultEndpoint(connector, address, context)).request(1000);
        assertEquals("1,2,3", new String((byte[]) message.getPayload(), StandardCharsets.UTF_8));
        assertArrayEquals(new String[] {"order.csv.processed"}, new File(in, "done").list());
        assertNull(connector.createRequester(new DefaultEndpoint(connector, address, context)).request(1000));
    }
}
