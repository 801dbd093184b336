/*
 * Serves a WebSocket on the given port plus one and waits until it listens, then serves HTTP on
 * the port itself, so a /push never arrives before the socket server exists; main returns while
 * both keep serving on their own threads.
 */
package stub;

import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * Stand-in for the game's backend, which can't be had. Usage: StubServer <port> <folder>.
 * HTTP on port: GET /poster (the poster URL when the folder holds poster.png), GET /version (the
 * folder's version.json), GET /files/<name> (a file of the folder), POST /push (the body is sent
 * as a text frame to every WebSocket client). WebSocket on port + 1.
 */
public class StubServer {
    public static void main(String[] args) throws Exception {
        final int port = Integer.parseInt(args[0]);
        final File folder = new File(args[1]);
        final CountDownLatch started = new CountDownLatch(1);
        final WebSocketServer sockets = new WebSocketServer(new InetSocketAddress("localhost", port + 1)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        sockets.setReuseAddr(true);
        sockets.start();
        started.await();

        HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            if (path.equals("/poster") && new File(folder, "poster.png").isFile()) {
                body = ("{\"posterUrl\":\"http://localhost:" + port + "/files/poster.png\"}")
                        .getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/version")) {
                body = read(new File(folder, "version.json"));
            } else if (path.startsWith("/files/")) {
                body = read(new File(folder, path.substring("/files/".length())));
            } else if (path.equals("/push") && exchange.getRequestMethod().equals("POST")) {
                sockets.broadcast(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                body = new byte[0];
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        http.start();
    }

    static byte[] read(File file) throws IOException {
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }
}
