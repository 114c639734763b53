/*
 * Apache HttpClient exec chain stage that replays queued responses. Each execute call removes and
 * returns the head of the queue. When the queue is empty, the request goes to the wrapped main
 * executor, so real network calls resume. Callers fill the queue through getResponses before
 * sending requests.
 */
package com.jalnevio.recordo.httpmock.http.apache;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Queue;

import org.apache.http.HttpException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpExecutionAware;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.impl.execchain.ClientExecChain;
import org.apache.http.impl.execchain.MainClientExec;

public class PlaybackExecChain implements ClientExecChain {

    private final MainClientExec mainClientExec;
    private final Queue<CloseableHttpResponse> responses = new ArrayDeque<>();

    public PlaybackExecChain(final MainClientExec mainClientExec) {
        this.mainClientExec = mainClientExec;
    }

    public CloseableHttpResponse execute(final HttpRoute route, final HttpRequestWrapper request,
            final HttpClientContext context, final HttpExecutionAware execAware) throws IOException, HttpException {
        // Route, request and context are ignored while responses remain, so replay follows
        // insertion order, not the URL asked for.
        return responses.isEmpty() ? mainClientExec.execute(route, request, context, execAware) : responses.poll();
    }

    public Queue<CloseableHttpResponse> getResponses() {
        return responses;
    }
}
