package com.garletia.mule.test.infrastructure.process;

import com.garletia.mule.test.infrastructure.DeploymentListenerPluginClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.io.output.TeeOutputStream;
import org.mule.tck.probe.PollingProber;
import org.mule.test.infrastructure.process.AbstractOSController;
import org.mule.test.infrastructure.process.MuleControllerException;

/**
 * {@inheritdoc}
 * <p>
 * Specialization of the operating system controller for wrapperless testing. This controller will execute the same Java
 * arguments and don't use wrapper.conf files for defining them.
 */
public class WrapperlessOsController extends AbstractOSController {

  private static final String MULE_BASE_VARIABLE = "MULE_BASE";

  /**
   * Null until a start succeeds; only start sets it, and stop leaves it as it is.
   */
  private MuleProcessStatus processStatus;
  private Process process;
  /**
   * Replaced by a new client on each start and set to null by stop.
   */
  private DeploymentListenerPluginClient deploymentListenerPluginClient;

  /**
   * Create a new wrapperless operating system controller.
   *
   * @param muleHome base directory of the application being tested.
   * @param timeout number of milliseconds to use to configure certain probers which will wait for application state.
   */
  public WrapperlessOsController(String muleHome, int timeout) {
    super(muleHome, timeout);
  }

  /**
   * Starts the embedded server. Also adds a client connection against the deployment listener plugin.
   */
  public void start(String... args) {
    try {
      // Fails fast when the EeController port argument is absent, since readiness is detected only
      // through the plugin socket.
      int deploymentServerPort = getDeploymentServerSocketPort(args);
      // Created before the process runs so start can keep trying to connect while the server
      // boots.
      deploymentListenerPluginClient = new DeploymentListenerPluginClient(deploymentServerPort);

      // The full JVM command line is built by running an external resolver jar, not read from
      // wrapper.conf.
      String resolvedArguments = getResolvedWrapperlessArguments(args);
      // The resolver and the server run on the same JVM, from getJavaExecutable.
      CommandLine commandLine = new CommandLine(getJavaExecutable());
      // Passing false keeps the resolver's output as is, without re-quoting arguments.
      commandLine.addArguments(resolvedArguments, false);
      process = runAsync(commandLine, getStreamHandler());
      // Start counts as successful only once the plugin socket answers within the timeout; process
      // exit codes are not checked.
      if (!deploymentListenerPluginClient.start(timeout)) {
        // Destroyed on timeout so a failed start does not leave the server JVM running.
        process.destroy();
        throw new MuleControllerException("The mule instance couldn't be started");
      }
      processStatus = MuleProcessStatus.STARTED_STARTED;
    } catch (IOException e) {
      throw new MuleControllerException("The mule instance couldn't be started.", e);
    }
  }

  /**
   * Shutdown the embedded server and any client connection opened by the controller.
   */
  public int stop(String... args) {
    // A null status means start never succeeded, so there is nothing to stop and 0 is returned.
    if (processStatus == null) {
      return 0;
    }

    if (deploymentListenerPluginClient != null) {
      deploymentListenerPluginClient.stop();
      // Dropped so status reports -1 from now on.
      deploymentListenerPluginClient = null;
    }

    if (process != null) {
      // destroy only asks the process to end; polling every second up to the timeout waits until
      // it really exits before the next start.
      process.destroy();

      /* Wait for the JVM to shut down effectively */
      PollingProber.probe(timeout, 1000, () -> !process.isAlive());
      // Cleared so a repeated stop skips the destroy and the wait.
      process = null;
    }
    return 0;
  }

  public void restart(String... args) {
    // Stop ignores its arguments, so only start needs them again.
    stop();
    // Start creates a new client and process; the arguments given here replace the earlier ones.
    start(args);
  }

  /**
   * {@inheritdoc}
   * <p>
   * Wrappers are not used, the resolution of arguments is considered as being generic and will use a library in the
   * <code>lib/launcher</code> folder.
   *
   * @see {@link #getResolvedWrapperlessArguments(String...)}
   */
  public String getMuleBin() {
    // Points to bin/mule under muleHome; start itself launches the server with java and the
    // resolver's arguments instead.
    return Paths.get(muleHome, "bin", "mule").toString();
  }

  public String getAmcSetupBin() {
    return Paths.get(muleHome, "bin", "amc_setup").toString();
  }

  /**
   * {@inheritdoc}
   * <p>
   * Status is determined by connection to the deployment listener plugin running on the embedded server.
   */
  public int status(String... args) {
    // Returns 0 while the plugin socket is connected and -1 otherwise, with no process inspection.
    return isDeploymentClientConnected() ? 0 : -1;
  }

  /**
   * {@inheritdoc}
   * <p>
   * <b>Use of reflection</b> Requires Java 9 and is designed to run only in the wrapperless testing mode.
   */
  public int getProcessId() {
    try {
      // Called reflectively, so on a runtime without Process.pid it is reported as unsupported
      // instead of failing to compile.
      return ((Long) Process.class.getMethod("pid").invoke(process)).intValue();
    } catch (ReflectiveOperationException e) {
      throw new UnsupportedOperationException("Getting the process PID is not supported", e);
    }
  }

  /**
   * {@inheritdoc}
   * <p>
   * Will always be in the <code>STARTED_STARTED</code> state unless not started or the test itself finished.
   */
  public MuleProcessStatus getProcessesStatus() {
    // Null before the first successful start.
    return processStatus;
  }

  /**
   * {@inheritdoc}
   * <p>
   * Specialized to always add <code>MULE_BASE</code> to the environment variables.
   */
  @Override
  protected Map<String, String> copyEnvironmentVariables() {
    Map<String, String> newEnv = super.copyEnvironmentVariables();
    // An existing MULE_BASE is kept; muleHome applies only when none is set.
    newEnv.putIfAbsent(MULE_BASE_VARIABLE, muleHome);
    return newEnv;
  }

  /**
   * {@inheritdoc}
   * <p>
   * Specialized to use the <code>wrapperless</code> as the default command used when it's not provided.
   *
   * @param command sub-command to add to the default OS specific generic command.
   */
  @Override
  protected int runSync(String command, String... args) {
    if (command == null) {
      // A null command defaults to the wrapperless sub-command.
      command = "wrapperless";
    }
    return super.runSync(command, args);
  }

  /**
   * {@inheritdoc}
   * <p>
   * Specialized to use a mule EE specific stream handler when a specific stream handler is no provided.
   *
   * @param commandLine generic command to be executed on the OS.
   * @param streamHandler link to the command result.
   */
  @Override
  protected int runSync(CommandLine commandLine, ExecuteStreamHandler streamHandler) {
    if (streamHandler == null) {
      // A runSync with no handler of its own sends output to the console and to mule_ee.log.
      streamHandler = getStreamHandler();
    }
    return super.runSync(commandLine, streamHandler);
  }

  private int getDeploymentServerSocketPort(String... args) {
    final String propPrefix = String.format("-M-D%s=", EeController.DEPLOYMENT_SERVER_SOCKET_PORT_PROPERTY);
    // Only the first argument with the prefix counts, and an argument ending in =8085 yields port
    // 8085; without one, start fails before anything is launched.
    String deploySystemProperty =
        Arrays.stream(args)
            .filter(s -> s.startsWith(propPrefix))
            .findFirst()
            .orElseThrow(() -> new MuleControllerException(
                                                           String.format("Wrapperless mode testing requires a deployment server. "
                                                               + "Port should have been configured with property '%s'",
                                                                         EeController.DEPLOYMENT_SERVER_SOCKET_PORT_PROPERTY)));

    // Splits at the first "=" only; a non-numeric value throws NumberFormatException.
    return Integer.parseInt(deploySystemProperty.split("=", 2)[1]);
  }

  private boolean isDeploymentClientConnected() {
    // False before start and after stop, when the client is null.
    return deploymentListenerPluginClient != null && deploymentListenerPluginClient.isConnected();
  }

  /**
   * stdout and stderr of the resolver are merged into one buffer, so anything it prints to stderr
   * ends up in the argument string.
   */
  private String getResolvedWrapperlessArguments(String... args) {
    ByteArrayOutputStream outAndErr = new ByteArrayOutputStream();
    // The resolver jar must exist under muleHome's lib/launcher.
    Path resolverLibPath = Paths.get(muleHome, "lib", "launcher", "mule-wrapperless-arguments-resolver.jar");
    CommandLine commandLine = new CommandLine(getJavaExecutable());
    commandLine.addArgument("-jar");
    commandLine.addArgument(resolverLibPath.toString());
    // muleHome goes first, then the caller's arguments without quoting.
    commandLine.addArgument(muleHome);
    commandLine.addArguments(args, false);
    // The handler is not null, so the runSync override does not open mule_ee.log while resolving.
    runSync(commandLine, new PumpStreamHandler(outAndErr));
    return outAndErr.toString();
  }

  private ExecuteStreamHandler getStreamHandler() {
    // The logs folder must already exist; newOutputStream does not create it, and that failure
    // becomes a MuleControllerException.
    Path muleEeLogPath = Paths.get(muleHome, "logs", "mule_ee.log");

    final OutputStream muleEeLogStream;
    try {
      // Opening truncates mule_ee.log, so each start or stream use overwrites the earlier log.
      muleEeLogStream = Files.newOutputStream(muleEeLogPath);
    } catch (IOException e) {
      throw new MuleControllerException(String.format("Error opening stream for log file at '%s'", muleEeLogPath), e);
    }

    // Server output goes both to the console and to the log file.
    return new PumpStreamHandler(new TeeOutputStream(System.out, muleEeLogStream),
                                 new TeeOutputStream(System.err, muleEeLogStream));
  }

  private String getJavaExecutable() {
    // The JVM comes from the "jvm" property, falling back to "java" on the PATH.
    return System.getProperty("jvm", "java");
  }
}
