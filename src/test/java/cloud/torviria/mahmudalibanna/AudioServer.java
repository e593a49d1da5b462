package cloud.torviria.mahmudalibanna;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Serves audio bytes over HTTP on 127.0.0.1 for the tests: any path gives {@link #SIZE} bytes of
 * audio/mpeg, a path holding "html" text/html, one holding "missing" a 404, and one holding "slow"
 * its bytes over about two seconds.
 */
final class AudioServer implements AutoCloseable {

    static final int SIZE = 100_000;

    private final HttpServer server;

    AudioServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.contains("html") ? "text/html" : "audio/mpeg");
            if (path.contains("missing")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream out = exchange.getResponseBody()) {
                    byte[] body = body();
                    for (int offset = 0; offset < SIZE; offset += 10_000) {
                        out.write(body, offset, 10_000);
                        out.flush();
                        if (path.contains("slow")) Thread.sleep(200);
                    }
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static byte[] body() {
        byte[] body = new byte[SIZE];
        for (int i = 0; i < SIZE; i++) body[i] = (byte) (i * 31);
        return body;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
