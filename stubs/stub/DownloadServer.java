package stub;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the download server (font list, fonts, update info, update file), a server that
 * can't be had here: a proxy on 127.0.0.1 that answers GET requests with the file under its
 * folder at the request's path, or 404. The app reaches it as its proxy (the JVM's
 * https.proxyHost / https.proxyPort): a CONNECT to downloads.example is answered over TLS with a
 * certificate for downloads.example, so a request for https://downloads.example/a/b.dll is
 * answered with folder/a/b.dll. keytool makes that certificate's key once, in KEYSTORE; the app
 * trusts it when javax.net.ssl.trustStore names KEYSTORE and trustStorePassword is PASSWORD.
 * Start it by hand with: java stub.DownloadServer [port] [folder]
 */
public class DownloadServer {
    public static final File KEYSTORE = new File("target/downloads-example.p12");
    public static final String PASSWORD = "changeit";

    private final ServerSocket server;
    private final File folder;
    private final SSLSocketFactory tls;

    public DownloadServer(int port, File folder) throws Exception {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.folder = folder;
        tls = tlsContext().getSocketFactory();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "stubs/downloads");
        DownloadServer server = new DownloadServer(port, folder).start();
        System.out.println("Download server stand-in on 127.0.0.1:" + server.getPort() + ", files in " + folder);
    }

    private static SSLContext tlsContext() throws Exception {
        if (!KEYSTORE.isFile()) {
            KEYSTORE.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                    "-genkeypair", "-alias", "downloads", "-keyalg", "RSA", "-validity", "3650",
                    "-dname", "CN=downloads.example", "-ext", "SAN=dns:downloads.example",
                    "-storetype", "PKCS12", "-storepass", PASSWORD, "-keystore", KEYSTORE.getPath())
                    .inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public DownloadServer start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    // stop() closed the server socket
                }
            }
        }, "download-server");
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getPort() {
        return server.getLocalPort();
    }

    // the request line's words; the head is read up to its blank line, and no further
    private static String[] readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (head.indexOf("\r\n\r\n") < 0) {
            int c = in.read();
            if (c == -1) {
                throw new EOFException();
            }
            head.append((char) c);
        }
        return head.toString().split(" ");
    }

    // a CONNECT opens TLS first; then the request's decoded path names the file
    private void serve(Socket plain) {
        try (Socket socket = plain) {
            Socket client = socket;
            String[] request = readHead(client.getInputStream());
            if (request[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                SSLSocket secure = (SSLSocket) tls.createSocket(socket, "downloads.example", 443, true);
                secure.setUseClientMode(false);
                client = secure;
                request = readHead(client.getInputStream());
            }
            File file = new File(folder, URI.create(request[1]).getPath());
            byte[] body;
            String status = "200 OK";
            if (file.isFile()) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = "404 Not Found";
                body = ("Not found: " + request[1]).getBytes(StandardCharsets.UTF_8);
            }
            OutputStream out = client.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
