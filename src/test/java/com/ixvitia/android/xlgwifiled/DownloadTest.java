/*
 * Extends AppTest with a DownloadServer on a free port that serves the stubs/downloads folder. The
 * JVM's HTTPS proxy settings route the app's update requests to that server.
 */
package com.ixvitia.android.xlgwifiled;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import stub.DownloadServer;

/**
 * An AppTest beside the download server stand-in, which serves stubs/downloads and which the
 * app reaches as the JVM's HTTPS proxy; the JVM's own TLS (robolectric.properties turns Conscrypt
 * off) trusts the stand-in's certificate.
 */
public abstract class DownloadTest extends AppTest {
    protected static final File DOWNLOADS = new File("stubs/downloads/download/android");

    protected DownloadServer server;

    @Before
    public void startServer() throws Exception {
        server = new DownloadServer(0, new File("stubs/downloads")).start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
        // The keystore path and password come from DownloadServer, so the JVM's TLS accepts the
        // certificate that server presents.
        System.setProperty("javax.net.ssl.trustStore", DownloadServer.KEYSTORE.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", DownloadServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }
}
