/*
 * Checks that an exchange with a UDP socket that never answers returns the single byte -5 once the
 * receive timeout set beforehand runs out. The exchange runs on a daemon thread through a
 * FutureTask, so a hang fails the test after 5 s without keeping the JVM alive.
 */
package com.ixvitia.android.xlgwifiled.network;

import static org.junit.Assert.assertArrayEquals;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.app.LedApplication;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class LedSocketTest extends AppTest {

    // the callers set the timeout on the socket, then take it again for the exchange
    @Test
    public void anExchangeWithNoReplyEndsAfterTheTimeoutThatWasSet() throws Exception {
        try (DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            LedApplication.port = silent.getLocalPort();
            LedSocket.getInstance().setReceiveTimeout(true);
            FutureTask<byte[]> exchange = new FutureTask<>(() -> LedSocket.getInstance().sendAndReceive(new byte[]{1}));
            Thread thread = new Thread(exchange);
            thread.setDaemon(true);
            thread.start();
            assertArrayEquals(new byte[]{-5}, exchange.get(5, TimeUnit.SECONDS));
        }
    }
}
