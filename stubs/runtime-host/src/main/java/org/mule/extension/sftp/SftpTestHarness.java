// Stand-in for the SFTP connector's test harness: an SFTP server on 127.0.0.1 (Apache SSHD), on a
// port taken when the harness is made, serving a temporary folder. Paths are those the server
// shows: the working directory is /base. Any user name with the password "muletest1" logs in.
package org.mule.extension.sftp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.rules.ExternalResource;

public class SftpTestHarness extends ExternalResource {

  private static final String PASSWORD = "muletest1";
  private static final String WORKING_DIRECTORY = "/base";

  private final int port;
  private Path root;
  private SshServer server;

  public SftpTestHarness() {
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  protected void before() throws IOException {
    root = Files.createTempDirectory("sftp");
    Files.createDirectories(local(WORKING_DIRECTORY));
    server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setPort(port);
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(root.resolve("hostkey.ser")));
    server.setPasswordAuthenticator((user, password, session) -> PASSWORD.equals(password));
    server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
    server.setFileSystemFactory(new VirtualFileSystemFactory(root.resolve("fs")));
    server.start();
  }

  @Override
  protected void after() {
    try {
      if (server != null) {
        server.stop(true);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    } finally {
      FileUtils.deleteQuietly(root.toFile());
    }
  }

  private Path local(String path) {
    Path fs = root.resolve("fs");
    return path.startsWith("/") ? fs.resolve(path.substring(1)) : fs.resolve(WORKING_DIRECTORY.substring(1)).resolve(path);
  }

  public int getServerPort() {
    return port;
  }

  public String getWorkingDirectory() {
    return WORKING_DIRECTORY;
  }

  /** Makes a folder; a relative path is taken from the working directory. */
  public void makeDir(String path) throws IOException {
    Files.createDirectories(local(path));
  }

  public void write(String folder, String fileName, String content) throws IOException {
    Files.write(local(folder).resolve(fileName), content.getBytes(StandardCharsets.UTF_8));
  }

  public boolean fileExists(String path) {
    return Files.exists(local(path));
  }

  public String[] getFileList(String path) {
    String[] names = local(path).toFile().list();
    return names == null ? new String[0] : names;
  }
}
