package stub;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the download server (font list, fonts, update info, update file), a server that
 * can't be had here: an HTTP server on 127.0.0.1 that answers GET requests with the file under
 * its folder at the request's path, or 404. The app reaches it as its HTTP proxy (the JVM's
 * http.proxyHost / http.proxyPort), so a request for http://downloads.example/a/b.dll is
 * answered with folder/a/b.dll. Start it by hand with: java stub.DownloadServer [port] [folder]
 */
public class DownloadServer {
    private final HttpServer server;
    private final File folder;

    public DownloadServer(int port, File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/downloads");
        DownloadServer server = new DownloadServer(port, folder).start();
        System.out.println("Download server stand-in on 127.0.0.1:" + server.getPort() + ", files in " + folder);
    }

    public DownloadServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    // a proxy request carries the whole url; its decoded path names the file
    private void serve(HttpExchange exchange) throws IOException {
        File file = new File(folder, exchange.getRequestURI().getPath());
        byte[] body;
        int status = 200;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
        } else {
            status = 404;
            body = ("Not found: " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
