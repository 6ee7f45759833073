/*
 * Builds a frame from a three-byte payload with 0x0b as the second argument. Bytes 0, 2 and 3 must
 * then be 15, 0x80 and 0x0b, and parsing the frame again must return the same payload.
 */
package com.ixvitia.android.xlgwifiled.program;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ixvitia.android.xlgwifiled.AppTest;

import org.junit.Test;

public class PacketTest extends AppTest {

    @Test
    public void aFrameWithTheFixedMarkerStaysPlain() {
        byte[] data = {1, 2, 3};
        byte[] frame = new Packet((byte) 1, (byte) 0x0b, (byte) 0, (byte) 0, 1, data, data.length).getFrame();
        assertEquals((byte) 0x80, frame[2]);
        assertEquals(15, frame[0]);
        assertEquals(0x0b, frame[3]);
        assertArrayEquals(data, new Packet(frame, frame.length).getPayload());
    }
}
