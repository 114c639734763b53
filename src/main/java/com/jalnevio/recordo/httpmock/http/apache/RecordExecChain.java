/*
 * Apache HttpClient exec chain stage that records responses. It passes each request to the wrapped
 * stage, buffers the response body in memory, stores the response in a list and returns it to the
 * caller. The list, read through getResponses, keeps responses in the order they arrived. It can
 * be copied into a PlaybackExecChain queue to replay them.
 */
package com.jalnevio.recordo.httpmock.http.apache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.execchain.ClientExecChain;

public class RecordExecChain implements ClientExecChain {

    // Typed as ClientExecChain so that playback can descend through it.
    private final ClientExecChain execChain;
    private final List<CloseableHttpResponse> responses = new ArrayList<>();

    public RecordExecChain(final ClientExecChain execChain) {
        this.execChain = execChain;
    }

    public CloseableHttpResponse execute(final HttpRoute route, final HttpRequestWrapper request,
            final HttpClientContext context, final HttpExecutionAware execAware) throws IOException, HttpException {
        // If the wrapped stage throws, the exception propagates and nothing is added to the list.
        final CloseableHttpResponse response = execChain.execute(route, request, context, execAware);
        // Buffered so playback can read the body again.
        if (response.getEntity() != null) {
            response.setEntity(new BufferedHttpEntity(response.getEntity()));
        }
        // The same object is kept and returned, so the caller reads the buffered body too.
        responses.add(response);
        return response;
    }

    public List<CloseableHttpResponse> getResponses() {
        return responses;
    }
}
