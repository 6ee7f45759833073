/*
 * Drives FileSender against the LedController through a StatusCallback that records progress, the
 * panel read and the send result in fields the tests poll. One test reads the panel block, then
 * sends a file and checks that the controller stored the control bytes, the file and the tail in
 * that order. The other cancels a large send and then sends a file that does not exist.
 */
package com.ixvitia.android.xlgwifiled.protocol2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvitia.android.xlgwifiled.AppTest;
import com.ixvitia.android.xlgwifiled.app.LedApplication;
import com.ixvitia.android.xlgwifiled.callback.StatusCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.Test;

public class FileSenderTest extends AppTest {
    private final List<Integer> progress = new ArrayList<>();
    /**
     * read is filled by notifyError, which the panel read reports through, and result by
     * notifyStop. A null in either means no report has arrived yet.
     */
    private Integer read, result;
    private final FileSender sender = new FileSender(new StatusCallback() {
        @Override
        public void notifyStart(int status) {
            progress.add(status);
        }

        @Override
        public void notifyStop(int status) {
            result = status;
        }

        @Override
        public void notifyError(int error) {
            read = error;
        }
    });

    private File file(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding Random with the size gives each file the same bytes on every run.
        new Random(size).nextBytes(bytes);
        File file = temp.newFile();
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void readsThePanelAndSendsAFileBetweenItsControlAndTailBytes() throws Exception {
        sender.readPanelInfo();
        idleUntil(() -> read != null);
        assertEquals(113, (int) read);
        assertArrayEquals(controller.getBlock(), LedApplication.panelData);

        byte[] control = {0, 0, 0, 0, 0, 0, 0, 0, 3}, tail = new byte[8];
        File file = file(20000);
        sender.sendFile(control, file.getPath(), tail);
        idleUntil(() -> result != null);
        assertEquals(113, (int) result);
        // The last progress report must be 100, so the percentage reached its end.
        assertEquals(100, (int) progress.get(progress.size() - 1));
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(control);
        expected.write(Files.readAllBytes(file.toPath()));
        expected.write(tail);
        assertArrayEquals(expected.toByteArray(), Files.readAllBytes(controller.getReceivedFiles().get(0).toPath()));
        assertFalse(LedApplication.sending);
    }

    @Test
    public void cancelStopsASendAndAFileThatCannotBeReadIsADataError() throws Exception {
        sender.sendFile(new byte[8], file(300000).getPath(), new byte[8]);
        // Cancel follows the start at once, and a 300000-byte file leaves time for it to take
        // effect before the controller has received a whole file.
        sender.setCanceled(true);
        idleUntil(() -> result != null);
        assertEquals(115, (int) result);
        assertTrue(controller.getReceivedFiles().isEmpty());

        // result is reset first, or idleUntil would see the previous 115 and return at once.
        result = null;
        sender.sendFile(new byte[8], new File(temp.getRoot(), "missing.TFU").getPath(), new byte[8]);
        idleUntil(() -> result != null);
        assertEquals(116, (int) result);
    }
}
