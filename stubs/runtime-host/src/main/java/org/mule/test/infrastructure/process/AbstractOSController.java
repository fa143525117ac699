// Stand-in for the host test kit's operating-system controller of a runtime distribution: runs the
// distribution's commands (bin/mule <command>) as child processes with commons-exec.
package org.mule.test.infrastructure.process;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.ExecuteStreamHandler;
import org.apache.commons.exec.PumpStreamHandler;

public abstract class AbstractOSController {

  public enum MuleProcessStatus {
    STARTED_STARTED
  }

  protected final String muleHome;
  protected final int timeout;

  public AbstractOSController(String muleHome, int timeout) {
    this.muleHome = muleHome;
    this.timeout = timeout;
  }

  public abstract String getMuleBin();

  public abstract void start(String... args);

  public abstract int stop(String... args);

  public abstract void restart(String... args);

  public abstract int status(String... args);

  public abstract int getProcessId();

  public String getMuleHome() {
    return muleHome;
  }

  protected Map<String, String> copyEnvironmentVariables() {
    Map<String, String> env = new HashMap<>(System.getenv());
    env.put("MULE_HOME", muleHome);
    return env;
  }

  /** Runs bin/mule with the command and arguments, waiting for its exit code. */
  protected int runSync(String command, String... args) {
    CommandLine commandLine = new CommandLine(getMuleBin());
    if (command != null) {
      commandLine.addArgument(command);
    }
    commandLine.addArguments(args, false);
    return runSync(commandLine, null);
  }

  protected int runSync(CommandLine commandLine, ExecuteStreamHandler streamHandler) {
    DefaultExecutor executor = DefaultExecutor.builder().setWorkingDirectory(new File(muleHome)).get();
    executor.setStreamHandler(streamHandler == null ? new PumpStreamHandler() : streamHandler);
    executor.setExitValues(null);
    try {
      return executor.execute(commandLine, copyEnvironmentVariables());
    } catch (ExecuteException e) {
      return e.getExitValue();
    } catch (IOException e) {
      throw new MuleControllerException("Error executing [" + commandLine + "]", e);
    }
  }

  /** Starts the command without waiting; the stream handler pumps its output. */
  protected Process runAsync(CommandLine commandLine, ExecuteStreamHandler streamHandler) throws IOException {
    List<String> command = new ArrayList<>();
    command.add(commandLine.getExecutable());
    for (String argument : commandLine.getArguments()) {
      command.add(argument);
    }
    ProcessBuilder builder = new ProcessBuilder(command).directory(new File(muleHome));
    builder.environment().clear();
    builder.environment().putAll(copyEnvironmentVariables());
    Process process = builder.start();
    streamHandler.setProcessInputStream(process.getOutputStream());
    streamHandler.setProcessOutputStream(process.getInputStream());
    streamHandler.setProcessErrorStream(process.getErrorStream());
    streamHandler.start();
    return process;
  }
}
