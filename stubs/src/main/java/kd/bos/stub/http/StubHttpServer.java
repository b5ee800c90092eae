// Stand-in for the host API: the one HTTP server of the servers the code talks to, on 127.0.0.1
// at the port of system property epbs.stub.port (0 or unset: any free port).
//   /bos-olap-webserver/services/httpolap  OLAP server (OlapStub)
//   /es/...                                 Elasticsearch-like audit store (EsStub)
//   /dmp/...                                DMP bug service (DmpStub)
package kd.bos.stub.http;

import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

public class StubHttpServer {
    private static HttpServer server;

    /** Starts the server once and returns its port; later calls return the same port. */
    public static synchronized int start() {
        if (server == null) {
            try {
                HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("epbs.stub.port", 0)), 0);
                s.createContext("/bos-olap-webserver/services/httpolap", new OlapStub());
                s.createContext("/es", new EsStub());
                s.createContext("/dmp", new DmpStub());
                s.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "stub-http");
                    t.setDaemon(true);
                    return t;
                }));
                // the dispatcher thread takes the daemon flag of the thread that starts it
                Thread starter = new Thread(s::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                server = s;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException(e);
            }
        }
        return server.getAddress().getPort();
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ByteStreams.toByteArray(ex.getRequestBody()), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] b = json.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
