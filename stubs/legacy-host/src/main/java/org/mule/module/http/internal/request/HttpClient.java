// Stand-in for the host HTTP module's org.mule.module.http.internal.request.HttpClient: called members only.
package org.mule.module.http.internal.request;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.mule.api.CompletionHandler;
import org.mule.api.context.WorkManager;
import org.mule.module.http.internal.domain.request.HttpRequest;
import org.mule.module.http.internal.domain.request.HttpRequestAuthentication;
import org.mule.module.http.internal.domain.response.HttpResponse;

public interface HttpClient {
    void start();

    void stop();

    HttpResponse send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication) throws IOException, TimeoutException;

    void send(HttpRequest request, int responseTimeout, boolean followRedirects, HttpRequestAuthentication authentication, CompletionHandler<HttpResponse, Exception> completionHandler, WorkManager workManager);
}
