package com.garletia.mule.runtime.example;

import com.garletia.mule.runtime.example.host.HostServices;
import com.garletia.mule.runtime.example.host.MiniHost;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.serialization.ObjectSerializer;
import org.mule.runtime.api.serialization.SerializationProtocol;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.internal.util.CaseInsensitiveHashMap;

/**
 * Serializes with the object serializer the runtime registers as "kryo.serializer": an event made of the arguments
 * (payload, then name=value variables), written to a file and read back, then a case-insensitive map and a lock.
 * Usage: KryoExample FILE PAYLOAD [NAME=VALUE ...]
 */
public class KryoExample {

  public static void main(String[] args) throws Exception {
    MiniHost host = new MiniHost("kryo-example");
    HostServices.configure(host);
    SerializationProtocol protocol = ((ObjectSerializer) host.lookup("kryo.serializer")).getInternalProtocol();

    CoreEvent.Builder builder = CoreEvent.builder(new DefaultEventContext("kryo-example"))
        .message(Message.builder().payload(new TypedValue<>(args[1], DataType.builder().type(String.class)
            .mediaType(MediaType.TEXT).build())).build());
    for (int i = 2; i < args.length; i++) {
      // The limit of 2 lets a value contain '='. An argument without '=' makes pair[1] throw
      // ArrayIndexOutOfBoundsException.
      String[] pair = args[i].split("=", 2);
      builder.addVariable(pair[0], pair[1]);
    }
    CoreEvent event = builder.build();
    Path file = Path.of(args[0]);
    // An existing file is overwritten.
    Files.write(file, protocol.serialize(event));
    CoreEvent read = protocol.deserialize(Files.readAllBytes(file));
    System.out.println("wrote " + Files.size(file) + " bytes to " + file);
    // The correlation id and media type are printed to show that the context and data type
    // survived the round trip.
    System.out.println("read event " + read.getContext().getCorrelationId() + ": payload '"
        + read.getMessage().getPayload().getValue() + "' (" + read.getMessage().getPayload().getDataType().getMediaType() + ")");
    read.getVariables().forEach((k, v) -> System.out.println("  var " + k + " = " + v.getValue()));

    CaseInsensitiveHashMap<String, String> headers = new CaseInsensitiveHashMap<>();
    headers.put("Content-Type", "text/plain");
    CaseInsensitiveHashMap<String, String> headersRead = protocol.deserialize(protocol.serialize(headers));
    // The lower-case lookup only finds the value if case-insensitivity survived serialization.
    System.out.println("map read back, content-type = " + headersRead.get("content-type"));
    // The lock is created fair because the default is unfair. Reading back true shows the flag was
    // kept.
    ReentrantReadWriteLock lockRead = protocol.deserialize(protocol.serialize(new ReentrantReadWriteLock(true)));
    System.out.println("lock read back, fair = " + lockRead.isFair());
  }
}
