package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.ftp.EEFtpConnector;
import com.garletia.mule.transport.ftp.EEFtpMessageReceiver;
import com.garletia.mule.transport.ftp.config.EEFtpNamespaceHandler;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.UserManager;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleMessage;
import org.mule.endpoint.DefaultEndpoint;

/**
 * The FTP transport's part of the host: an FTP server (Apache FtpServer) on 127.0.0.1 serving HOME-DIR to user
 * mule/secret, and an EE receiver polling HOME-DIR/in once: files older than FILE-AGE ms are read and moved to
 * in/done, renamed NAME.processed; younger ones stay. The "ftp" namespace (EEFtpNamespaceHandler) is refused first.
 * Arguments: HOME-DIR FILE-AGE
 */
public class FtpExample
{
    public static void main(String[] args) throws Exception
    {
        try
        {
            new EEFtpNamespaceHandler();
        }
        catch (RuntimeException e)
        {
            System.out.println("ftp namespace refused: " + e.getMessage());
        }
        File home = new File(args[0]);
        new File(home, "in/done").mkdirs();
        int port = freePort();
        FtpServer server = server(home, port);
        try
        {
            DefaultMuleContext context = TestHost.context("ftp-example");
            EEFtpConnector connector = connector(context, Long.parseLong(args[1]));
            DefaultEndpoint endpoint = new DefaultEndpoint(connector, "ftp://mule:secret@127.0.0.1:" + port + "/in", context);
            EEFtpMessageReceiver receiver = connector.createReceiver(null, endpoint);
            receiver.setListener(event -> {
                MuleMessage message = event.getMessage();
                System.out.println("received " + message.getInboundProperty("originalFilename") + ": " + new String((byte[]) message.getPayload(), StandardCharsets.UTF_8));
                return event;
            });
            receiver.poll();
            System.out.println("in: " + sorted(new File(home, "in").list()) + ", in/done: " + sorted(new File(home, "in/done").list()));
        }
        finally
        {
            server.stop();
        }
    }

    private static List<String> sorted(String[] names)
    {
        List<String> list = Arrays.asList(names);
        Collections.sort(list);
        return list;
    }

    /** What the host does with an ee ftp:connector element: moves to "done" renamed NAME.processed, with the file age. */
    public static EEFtpConnector connector(DefaultMuleContext context, long fileAge) throws Exception
    {
        EEFtpConnector connector = new EEFtpConnector(context);
        connector.setMoveToDirectory("done");
        connector.setMoveToPattern("#[message.inboundProperties['originalFilename']].processed");
        connector.setFileAge(fileAge);
        connector.initialise();
        return connector;
    }

    public static int freePort() throws Exception
    {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")))
        {
            return socket.getLocalPort();
        }
    }

    /** Apache FtpServer on 127.0.0.1:PORT (passive data connections on 127.0.0.1 too); user mule/secret, home HOME. */
    public static FtpServer server(File home, int port) throws Exception
    {
        FtpServerFactory serverFactory = new FtpServerFactory();
        ListenerFactory listenerFactory = new ListenerFactory();
        listenerFactory.setServerAddress("127.0.0.1");
        listenerFactory.setPort(port);
        DataConnectionConfigurationFactory dataConnection = new DataConnectionConfigurationFactory();
        dataConnection.setPassiveAddress("127.0.0.1");
        dataConnection.setPassiveExternalAddress("127.0.0.1");
        listenerFactory.setDataConnectionConfiguration(dataConnection.createDataConnectionConfiguration());
        serverFactory.addListener("default", listenerFactory.createListener());
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        File users = File.createTempFile("ftp-users", ".properties");
        users.deleteOnExit();
        userManagerFactory.setFile(users);
        UserManager userManager = userManagerFactory.createUserManager();
        BaseUser user = new BaseUser();
        user.setName("mule");
        user.setPassword("secret");
        user.setHomeDirectory(home.getAbsolutePath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        userManager.save(user);
        serverFactory.setUserManager(userManager);
        FtpServer server = serverFactory.createServer();
        server.start();
        return server;
    }
}
