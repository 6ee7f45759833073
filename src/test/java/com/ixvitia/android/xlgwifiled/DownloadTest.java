package com.ixvitia.android.xlgwifiled;

import java.io.File;

import org.junit.After;
import org.junit.Before;

import stub.DownloadServer;

/**
 * An AppTest beside the download server stand-in, which serves stubs/downloads and which the
 * app reaches as the JVM's HTTP proxy.
 */
public abstract class DownloadTest extends AppTest {
    protected static final File DOWNLOADS = new File("stubs/downloads/download/android");

    protected DownloadServer server;

    @Before
    public void startServer() throws Exception {
        server = new DownloadServer(0, new File("stubs/downloads")).start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}
