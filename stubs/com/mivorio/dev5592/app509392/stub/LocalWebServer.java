/*
 * Stand-in for the podcast's web server, written for this project, for runs and tests. It listens
 * on 127.0.0.1 at a port the system picks and answers GET requests with the bytes it was given for
 * a path: episode audio, a feed, or a Shoutcast-style status page such as /7.html with a body like
 * "<html><body>3,1,10,100,2,128,Artist - Song</body></html>". A path it was given nothing for
 * answers 404. A held path sends all of its body but the last byte and then waits for release(),
 * so that a download stays in progress for as long as a test needs. The work is handed on to the
 * JDK's com.sun.net.httpserver.HttpServer.
 */
package com.mivorio.dev5592.app509392.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class LocalWebServer implements AutoCloseable {

    private static final class Page {
        final String contentType;
        final byte[] body;
        final boolean held;

        Page(String contentType, byte[] body, boolean held) {
            this.contentType = contentType;
            this.body = body;
            this.held = held;
        }
    }

    private final Map<String, Page> pages = new ConcurrentHashMap<>();
    private final CountDownLatch released = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "LocalWebServer");
        thread.setDaemon(true);
        return thread;
    });
    private final HttpServer server;

    public LocalWebServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.setExecutor(executor);
        server.start();
    }

    /** The full address of path on this server, e.g. "http://127.0.0.1:41234/ep3.mp3". */
    public String address(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Serves body at path from now on and returns the path's address. */
    public String serve(String path, String contentType, byte[] body) {
        pages.put(path, new Page(contentType, body, false));
        return address(path);
    }

    /** Like serve, but the last byte of the body is held back until release(). */
    public String serveHeld(String path, String contentType, byte[] body) {
        pages.put(path, new Page(contentType, body, true));
        return address(path);
    }

    /** Lets every held answer, waiting or still to come, send its last byte. */
    public void release() {
        released.countDown();
    }

    @Override
    public void close() {
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Page page = pages.get(exchange.getRequestURI().getPath());
            if (page == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", page.contentType);
            exchange.sendResponseHeaders(200, page.body.length);
            OutputStream out = exchange.getResponseBody();
            int first = page.held ? page.body.length - 1 : page.body.length;
            out.write(page.body, 0, first);
            out.flush();
            if (page.held) {
                released.await(30, TimeUnit.SECONDS);
                out.write(page.body, first, page.body.length - first);
            }
            out.close();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (IOException e) {
            // The client went away, as a cancelled download does.
        } finally {
            exchange.close();
        }
    }
}
