package com.garletia.mule.legacy.example;

import com.garletia.mule.http.request.grizzly.EEGrizzlyHttpClientFactory;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mule.api.CompletionHandler;
import org.mule.module.http.internal.domain.request.DefaultHttpRequest;
import org.mule.module.http.internal.domain.response.HttpResponse;
import org.mule.module.http.internal.request.HttpClient;
import org.mule.module.http.internal.request.HttpClientConfiguration;

/**
 * The HTTP requester's part of the host: a client from EEGrizzlyHttpClientFactory sends GET requests to
 * http://HOST:PORT/ (HOST resolved by the JDK, e.g. from -Djdk.net.hosts.file), every other one asynchronously.
 * Before each request it prints the host's address order (the ring's base); a server answers on 127.0.0.1 only
 * when SERVE is "serve", and with "noserve" nothing listens on the port.
 * Arguments: HOST COUNT SERVE|noserve
 */
public class HttpRoundRobinExample
{
    public static void main(String[] args) throws Exception
    {
        String host = args[0];
        int count = Integer.parseInt(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("hello from " + exchange.getLocalAddress().getAddress().getHostAddress()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        if (!"serve".equals(args[2]))
        {
            // a stopped server has closed its socket: nothing listens on the port, each address refuses
            server.stop(0);
        }
        // The port is read even from a stopped server, so with "noserve" the requests still go to
        // the port that was bound.
        int port = server.getAddress().getPort();
        HttpClient client = new EEGrizzlyHttpClientFactory().create(new HttpClientConfiguration());
        client.start();
        ExecutorService workManager = Executors.newSingleThreadExecutor();
        try
        {
            for (int i = 1; i <= count; i++)
            {
                String uri = "http://" + host + ":" + port + "/";
                // Printed before each send, so each request line follows the order it started
                // from.
                System.out.println("order " + EEGrizzlyHttpClientFactory.hostNameResolver.getAddresses(host));
                try
                {
                    // Odd requests (1, 3, ...) go synchronously and even ones asynchronously; both
                    // use a 5000 ms timeout.
                    HttpResponse response = i % 2 == 1 ? client.send(new DefaultHttpRequest(uri, "GET", null), 5000, false, null) : sendAsync(client, uri, workManager);
                    System.out.println("request " + i + ": " + response.getStatusCode() + " " + new String(response.getBody(), StandardCharsets.UTF_8));
                }
                catch (Exception e)
                {
                    // A failure is printed and the loop goes on, so every request up to COUNT is
                    // tried.
                    System.out.println("request " + i + ": failed " + e.getClass().getName());
                }
            }
        }
        finally
        {
            workManager.shutdown();
            client.stop();
            server.stop(0);
        }
    }

    /**
     * Blocks until the completion handler has run; the handler's callbacks are handed to
     * workManager.execute.
     */
    private static HttpResponse sendAsync(HttpClient client, String uri, ExecutorService workManager) throws Exception
    {
        CompletableFuture<HttpResponse> result = new CompletableFuture<>();
        client.send(new DefaultHttpRequest(uri, "GET", null), 5000, false, null, new CompletionHandler<HttpResponse, Exception>()
        {
            public void onCompletion(HttpResponse response) { result.complete(response); }

            public void onFailure(Exception e) { result.completeExceptionally(e); }
        }, workManager::execute);
        try
        {
            return result.get();
        }
        catch (java.util.concurrent.ExecutionException e)
        {
            // Unwrapping the cause makes a failed asynchronous request print the same exception
            // class as a failed synchronous one.
            throw (Exception) e.getCause();
        }
    }
}
