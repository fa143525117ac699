package com.garletia.mule.debugger.example;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.request.AddBreakpointRequest;
import com.garletia.mule.debugger.request.ExitDebuggerRequest;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.request.ResumeDebuggerRequest;
import com.garletia.mule.debugger.request.SchedulerAction;
import com.garletia.mule.debugger.request.SchedulerRequest;
import com.garletia.mule.debugger.response.BreakpointAddedResponse;
import com.garletia.mule.debugger.response.ConnectionEstablishedResponse;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.ExitDebuggerResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.MuleMessageArrivedResponse;
import com.garletia.mule.debugger.response.ResumeResponse;
import com.garletia.mule.debugger.response.SchedulerTriggerResponse;
import com.garletia.mule.debugger.response.callback.IDebuggerResponseCallback;
import com.garletia.mule.debugger.transport.SerializeDebuggerProtocol;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A small debugger client on the serialized protocol: connects to the debugger of the running program on
 * 127.0.0.1, sets a breakpoint, triggers the flow's scheduler, prints the message stopped at the breakpoint, resumes it
 * and exits.
 * <p>
 * Arguments: {@code <port> <application> <flow> <breakpoint location>}, e.g. {@code 6666 demo main main/processors/1}.
 */
public class DebuggerClientExample {

  public static void main(String[] args) throws Exception {
    // Exactly four arguments are read; a missing one throws ArrayIndexOutOfBoundsException and a
    // port that is not a number throws NumberFormatException.
    int port = Integer.parseInt(args[0]);
    String app = args[1];
    String flow = args[2];
    String location = args[3];
    try (Session session = Session.connect(port)) {
      session.await(ConnectionEstablishedResponse.class);
      System.out.println("Connected to the debugger on 127.0.0.1:" + port);

      session.send(new AddBreakpointRequest(new Breakpoint(location, app)));
      session.await(BreakpointAddedResponse.class);
      System.out.println("Breakpoint added at " + location);

      // under -Dmule.debug.suspend=true the application is deployed only once this client is connected: until then
      // the trigger is answered with an error (no such application), and it is sent again
      SchedulerRequest trigger = new SchedulerRequest(SchedulerAction.TRIGGER, app, flow, false);
      session.send(trigger);
      // There is no retry limit: the trigger is sent again after each error.
      while (session.awaitAny(SchedulerTriggerResponse.class, ErrorResponse.class) instanceof ErrorResponse) {
        Thread.sleep(200);
        session.send(trigger);
      }
      // The trigger is answered before the message stopped at the breakpoint arrives.
      MuleMessageInfo message = session.await(MuleMessageArrivedResponse.class).getMessageInfo();
      System.out.println("Stopped at " + message.getMessageProcessorInfo().getPath() + ", payload = "
          + definition(message, "payload").getValue());

      session.send(new ResumeDebuggerRequest(message.getMuleMessageInfoId()));
      session.await(ResumeResponse.class);
      System.out.println("Resumed");

      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
      System.out.println("Debugger session closed");
    }
  }

  /**
   * What the response hands its callback (the first argument of the callback method it calls).
   */
  public static Object callbackValue(IDebuggerResponse response) {
    // An array so the lambda can set the value; it is read after callCallback returns, so only a
    // callback made during that call counts, and with none the result is null.
    Object[] value = new Object[1];
    response.callCallback((IDebuggerResponseCallback) Proxy.newProxyInstance(
        IDebuggerResponseCallback.class.getClassLoader(), new Class<?>[] {IDebuggerResponseCallback.class},
        (proxy, method, args) -> {
          // Returning null suits only callback methods that return void or an object.
          value[0] = args == null ? null : args[0];
          return null;
        }));
    return value[0];
  }

  public static ObjectFieldDefinition definition(MuleMessageInfo message, String name) {
    // Null when the message has no definition of that name.
    return message.getDefinitions().stream().filter(d -> d.getName().equals(name)).findFirst().orElse(null);
  }

  /**
   * One connection on the debugger protocol. Responses and events arrive on the same stream, in any order; those not
   * waited for yet are kept until asked for.
   */
  public static final class Session implements Closeable {

    private final Socket socket;
    private final SerializeDebuggerProtocol protocol;
    /**
     * Responses read while other types were awaited, oldest first.
     */
    private final List<IDebuggerResponse> pending = new LinkedList<>();

    private Session(Socket socket) throws IOException {
      this.socket = socket;
      // Reads on the socket wait at most 20 seconds.
      socket.setSoTimeout(20000);
      this.protocol = new SerializeDebuggerProtocol(socket.getInputStream(), socket.getOutputStream());
    }

    public static Session connect(int port) throws IOException {
      return new Session(new Socket("127.0.0.1", port));
    }

    public void send(IDebuggerRequest request) {
      protocol.sendRequest(request);
    }

    public <T extends IDebuggerResponse> T await(Class<T> type) {
      // awaitAny returns only an instance of type, so the cast holds.
      return type.cast(awaitAny(type));
    }

    /**
     * The first response of one of the types.
     */
    public IDebuggerResponse awaitAny(Class<?>... types) {
      // Kept responses are searched first, in arrival order, before reading more.
      for (Iterator<IDebuggerResponse> it = pending.iterator(); it.hasNext();) {
        IDebuggerResponse response = it.next();
        if (isAny(response, types)) {
          it.remove();
          return response;
        }
      }
      while (true) {
        IDebuggerResponse response = protocol.getResponse();
        if (isAny(response, types)) {
          return response;
        }
        // Checked after isAny, so waiting for ExitDebuggerResponse itself still returns it; any
        // other wait ends here, since nothing more will come.
        if (response instanceof ExitDebuggerResponse) {
          throw new IllegalStateException("Connection closed while waiting for " + Arrays.toString(types) + ", got " + pending);
        }
        pending.add(response);
      }
    }

    private static boolean isAny(IDebuggerResponse response, Class<?>... types) {
      return Arrays.stream(types).anyMatch(type -> type.isInstance(response));
    }

    @Override
    public void close() throws IOException {
      // The protocol is closed before the socket it reads from.
      protocol.close();
      socket.close();
    }
  }
}
