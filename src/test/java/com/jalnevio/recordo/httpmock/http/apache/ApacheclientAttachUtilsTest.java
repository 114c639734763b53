/*
 * Tests attaching record and playback stages to Apache HTTP clients through
 * ApacheclientAttachUtils. Before each test, a local JDK HttpServer that answers every path with
 * the path itself is started. Two GETs are then sent through a client with a recording stage
 * attached, so each test begins with two recorded responses. The record test checks the count and
 * that attaching again returns the same stage. The playback test stops the server and replays the
 * recordings on a fresh client.
 */
package com.jalnevio.recordo.httpmock.http.apache;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApacheclientAttachUtilsTest {

    private HttpServer server;
    private final HttpClient client = HttpClients.createDefault();
    private final RecordExecChain record = ApacheclientAttachUtils.attachRecordExecChain(client);

    @Before
    public void recordTwoRequests() throws IOException {
        // Port 0 binds a free port, which get reads back from the server address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes the JDK server send the body chunked.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(exchange.getRequestURI().getPath().getBytes());
            exchange.close();
        });
        server.start();
        assertEquals("/a", get(client, "/a"));
        assertEquals("/b", get(client, "/b"));
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String get(final HttpClient httpClient, final String path) throws IOException {
        final HttpGet get = new HttpGet("http://127.0.0.1:" + server.getAddress().getPort() + path);
        return EntityUtils.toString(httpClient.execute(get).getEntity());
    }

    @Test
    public void record() {
        assertEquals(2, record.getResponses().size());
        assertSame(record, ApacheclientAttachUtils.attachRecordExecChain(client));
        // The test expects null for a DefaultHttpClient.
        assertNull(ApacheclientAttachUtils.attachRecordExecChain(new DefaultHttpClient()));
    }

    @Test
    public void playback() throws IOException {
        // With the server stopped, successful replies can only come from the playback queue.
        server.stop(0);
        final HttpClient offline = HttpClients.createDefault();
        final PlaybackExecChain playback = ApacheclientAttachUtils.attachPlaybackExecChain(offline);
        playback.getResponses().addAll(record.getResponses());
        assertEquals("/a", get(offline, "/a"));
        assertEquals("/b", get(offline, "/b"));
        // Once the two queued responses are used up, the request falls through to the real
        // executor and fails against the stopped server.
        assertThrows(IOException.class, () -> get(offline, "/c"));
        assertSame(playback, ApacheclientAttachUtils.attachPlaybackExecChain(offline));
        // A minimal client is expected to yield null.
        assertNull(ApacheclientAttachUtils.attachPlaybackExecChain(HttpClients.createMinimal()));
    }
}
