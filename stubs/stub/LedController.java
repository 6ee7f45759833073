/*
 * Each datagram that run reads is copied out of the 4096-byte buffer and passed through unmask,
 * payload and the panel-id check. Only then does answer dispatch it on byte 3, and a non-null
 * result goes back to the sender's address and port. answer and every getter and setter lock the
 * same instance, so another thread sees the block, clock, Wi-Fi and file fields only between whole
 * requests. Data frames (0x0a) are taken only after a 0x09 frame, which sets the expected length
 * and resets the sequence to 0. stop closes the socket, which makes receive throw, and the loop
 * then ends without printing the exception.
 */
package stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Wi-Fi LED controller, a device that can't be had here: a UDP server on
 * 127.0.0.1. It decodes the frames the app sends (program.Packet's layout and masking, the
 * request codes of b.CommandFrame), keeps the controller's state and answers each request from
 * that state: unmasked reply frames with the result code in byte 3 (0x71 ok, 0x72 failed), or a
 * "#OK" text reply to a Wi-Fi setting. Frames for another panel id, or that fail their checks, get
 * no answer. Files come as protocol2.FileSender sends them (a start frame with the length, then
 * data frames numbered in the trailer); each complete one is written to the folder as
 * file-N.bin. Start it by hand with: java stub.LedController [port] [folder]
 */
public class LedController implements Runnable {
    public static final int BLOCK_SIZE = 112;
    public static final int LIGHT_OFFSET = 80;
    /** the screen on/off part of the block, which its screen writes on its own */
    public static final int ON_OFF_OFFSET = 56, ON_OFF_SIZE = 24;

    private final DatagramSocket socket;
    private final File folder;
    private Thread thread;

    // state
    private int panelId = 1;
    private int productCode = 0x820c;
    private final byte[] block = new byte[BLOCK_SIZE];
    private long clockSeconds;
    private String wifiName = "LED-WIFI", wifiPassword = "88888888";
    private boolean screenCleared;
    private final List<String> requests = new ArrayList<>();
    private ByteArrayOutputStream file; // the file being received
    private int fileLength, fileSequence;
    private final List<File> receivedFiles = new ArrayList<>();

    public LedController(int port, File folder) throws SocketException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        this.folder = folder;
        folder.mkdirs();
        setSize(64, 32, 1);
        writeShort(block, 4, panelId);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5959;
        File folder = new File(args.length > 1 ? args[1] : "target/led-controller");
        LedController controller = new LedController(port, folder);
        System.out.println("LED controller stand-in on 127.0.0.1:" + controller.getPort() + ", files in " + folder);
        controller.run();
    }

    public LedController start() {
        thread = new Thread(this, "led-controller");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void stop() {
        socket.close();
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    public File getFolder() {
        return folder;
    }

    // --- state, for the tests and the start

    public synchronized void setSize(int width, int height, int colourType) {
        writeShort(block, 6, width);
        writeShort(block, 8, height);
        block[10] = (byte) colourType;
    }

    /** 0x95xx is series B (XML), 0x97xx series C (JSON and XML), others answer the binary block. */
    public synchronized void setProductCode(int productCode) {
        this.productCode = productCode;
    }

    public synchronized byte[] getBlock() {
        return block.clone();
    }

    public synchronized long getClockSeconds() {
        return clockSeconds;
    }

    public synchronized String getWifiName() {
        return wifiName;
    }

    public synchronized String getWifiPassword() {
        return wifiPassword;
    }

    public synchronized boolean isScreenCleared() {
        return screenCleared;
    }

    /** The files received whole, in order. */
    public synchronized List<File> getReceivedFiles() {
        return new ArrayList<>(receivedFiles);
    }

    /** The request codes received, in order, as "code/kind". */
    public synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    // --- the server

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                byte[] frame = new byte[packet.getLength()];
                System.arraycopy(buffer, 0, frame, 0, frame.length);
                byte[] reply = answer(frame);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, packet.getAddress(), packet.getPort()));
                }
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Undoes program.Packet's masking: every byte but the marker at 2 is xored with a key from it. */
    static byte[] unmask(byte[] frame) {
        byte[] plain = frame.clone();
        byte marker = frame[2];
        for (int i = 0; i < plain.length; i++) {
            if (i == 2) {
                continue;
            }
            byte key = (i & 1) == 1 ? (byte) (marker + i + 1) : (byte) ((i + 5) * marker);
            plain[i] = (byte) (plain[i] ^ key);
        }
        return plain;
    }

    static int readShort(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    static void writeShort(byte[] b, int at, int value) {
        b[at] = (byte) value;
        b[at + 1] = (byte) (value >> 8);
    }

    static int checksum(byte[] b, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += b[i] & 0xff;
        }
        return sum & 0xffff;
    }

    /** The data of a frame that passes its length and checksum checks, else null. */
    static byte[] payload(byte[] plain) {
        if (plain.length < 12 || readShort(plain, 0) != plain.length
                || checksum(plain, plain.length - 2) != readShort(plain, plain.length - 2)) {
            return null;
        }
        byte[] data = new byte[plain.length - 12];
        System.arraycopy(plain, 8, data, 0, data.length);
        return data;
    }

    synchronized byte[] answer(byte[] frame) {
        if (frame.length < 12) {
            return null;
        }
        byte[] plain = unmask(frame);
        byte[] data = payload(plain);
        if (data == null || readShort(plain, 6) != panelId) {
            return null;
        }
        int request = plain[3];
        int kind = plain[4] & 0xff;
        requests.add(request + "/" + kind);
        switch (request) {
            case 0x01: // version
                return reply(true, kind, new byte[]{(byte) (productCode >> 8), (byte) productCode, 0x13, 4, 7, 0, 0, 0});
            case 0x02: // read config
                return reply(true, kind, kind == 0 ? block.clone() : xml(kind).getBytes(StandardCharsets.UTF_8));
            case 0x05: // read config as JSON
                return reply(true, kind, ("{\"FPGAParam\":{\"PhyScreenRect\":{\"X\":0,\"Y\":0,\"W\":" + readShort(block, 6)
                        + ",\"H\":" + readShort(block, 8) + "}}}").getBytes(StandardCharsets.UTF_8));
            case 0x03: // write config
                return reply(kind == 0 ? writeBlock(data) : writeXml(data), kind, null);
            case 0x04: // set clock: local time in seconds, the first 4 of 8 bytes
                if (data.length < 4) {
                    return reply(false, kind, null);
                }
                clockSeconds = (data[0] & 0xffL) | (data[1] & 0xffL) << 8 | (data[2] & 0xffL) << 16 | (data[3] & 0xffL) << 24;
                return reply(true, kind, null);
            case 0x06: // clear screen
                screenCleared = true;
                return reply(true, kind, null);
            case 0x07: // set Wi-Fi: "*#10?TP=1&SID=..&PWD=..&"
                String text = new String(data, StandardCharsets.UTF_8);
                String name = field(text, "SID"), password = field(text, "PWD");
                boolean ok = name != null && !name.isEmpty() && password != null;
                if (ok) {
                    wifiName = name;
                    wifiPassword = password;
                }
                return (ok ? "#OK\0" : "#ERR\0").getBytes(StandardCharsets.US_ASCII);
            case 0x08: // query Wi-Fi
                return reply(true, kind, ("SID=" + wifiName + "&PWD=" + wifiPassword + "&").getBytes(StandardCharsets.UTF_8));
            case 0x09: // file start: the file's length, 4 bytes low byte first
                fileLength = data.length == 4 ? readShort(data, 0) | readShort(data, 2) << 16 : 0;
                file = new ByteArrayOutputStream();
                fileSequence = 0;
                return reply(fileLength > 0, kind, null);
            case 0x0a: // file data, numbered 1, 2, ... in the trailer's sequence byte
                return reply(receive(plain[plain.length - 3] & 0xff, data), kind, null);
            default:
                return reply(false, kind, null);
        }
    }

    /** Takes the next part of the file; a repeated frame is taken as it was. */
    private boolean receive(int sequence, byte[] data) {
        if (file == null || sequence == fileSequence) {
            return file != null;
        }
        if (sequence != ((fileSequence + 1) & 0xff) || file.size() + data.length > fileLength) {
            return false;
        }
        file.write(data, 0, data.length);
        fileSequence = sequence;
        if (file.size() == fileLength) {
            File received = new File(folder, "file-" + (receivedFiles.size() + 1) + ".bin");
            try {
                Files.write(received.toPath(), file.toByteArray());
            } catch (IOException e) {
                return false;
            }
            receivedFiles.add(received);
        }
        return true;
    }

    private static String field(String text, String name) {
        int start = text.indexOf(name + "=");
        if (start < 0) {
            return null;
        }
        start += name.length() + 1;
        int end = text.indexOf('&', start);
        return end < 0 ? null : text.substring(start, end);
    }

    /** A whole block, a block behind the 4 zero bytes of series A and D, or the on/off part. */
    private boolean writeBlock(byte[] data) {
        if (data.length == ON_OFF_SIZE) {
            System.arraycopy(data, 0, block, ON_OFF_OFFSET, ON_OFF_SIZE);
            return true;
        }
        int from = data.length == BLOCK_SIZE + 4 ? 4 : 0;
        if (data.length - from != BLOCK_SIZE) {
            return false;
        }
        System.arraycopy(data, from, block, 0, BLOCK_SIZE);
        return true;
    }

    /** Series B and C: the 4-byte prefix 01 01 00 00, then an XML document. */
    private boolean writeXml(byte[] data) {
        if (data.length < 5) {
            return false;
        }
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(data, 4, data.length - 4));
            String time = text(doc.getDocumentElement(), "time");
            if (time != null) {
                clockSeconds = Long.parseLong(time, 16);
            }
            NodeList cfg = doc.getElementsByTagName("lightercfg");
            if (cfg.getLength() > 0) {
                Element light = (Element) cfg.item(0);
                block[LIGHT_OFFSET + 1] = (byte) Integer.parseInt(text(light, "mode"));
                block[LIGHT_OFFSET] = (byte) Integer.parseInt(text(light, "value"));
                NodeList items = light.getElementsByTagName("item");
                for (int i = 0; i < 3; i++) {
                    int at = LIGHT_OFFSET + 2 + 5 * i;
                    Element item = i < items.getLength() ? (Element) items.item(i) : null;
                    writeShort(block, at, item == null ? 0 : Integer.parseInt(item.getAttribute("startmin"), 16));
                    writeShort(block, at + 2, item == null ? 0 : Integer.parseInt(item.getAttribute("endmin"), 16));
                    block[at + 4] = (byte) (item == null ? 0 : Integer.parseInt(item.getAttribute("value")));
                }
            }
            return time != null || cfg.getLength() > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String text(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : list.item(0).getTextContent();
    }

    /** Series B and C: kind 1 the screen's size and colour, kind 2 the light settings. */
    private String xml(int kind) {
        StringBuilder xml = new StringBuilder("<?xml version='1.0' encoding='utf-8'?><led595>");
        if (kind == 2) {
            xml.append("<lightercfg><mode>").append(block[LIGHT_OFFSET + 1]).append("</mode><value>")
                    .append(block[LIGHT_OFFSET]).append("</value>");
            for (int i = 0; i < 3; i++) {
                int at = LIGHT_OFFSET + 2 + 5 * i;
                xml.append("<item startmin=\"").append(Integer.toHexString(readShort(block, at)))
                        .append("\" endmin=\"").append(Integer.toHexString(readShort(block, at + 2)))
                        .append("\" value=\"").append(block[at + 4]).append("\"/>");
            }
            xml.append("</lightercfg>");
        } else {
            xml.append("<width>").append(readShort(block, 6)).append("</width><height>").append(readShort(block, 8))
                    .append("</height><colortype>").append(block[10]).append("</colortype>");
        }
        return xml.append("</led595>").toString();
    }

    /**
     * A reply frame in program.Packet's layout, unmasked, carrying this panel's id. Data that would
     * make the length's low byte, the frame's first, a '#' gets a trailing space.
     */
    private byte[] reply(boolean ok, int kind, byte[] data) {
        if (data != null && (12 + data.length & 0xff) == '#') {
            data = Arrays.copyOf(data, data.length + 1);
            data[data.length - 1] = ' ';
        }
        int length = 12 + (data == null ? 0 : data.length);
        byte[] frame = new byte[length];
        writeShort(frame, 0, length);
        frame[2] = (byte) 0x80;
        frame[3] = (byte) (ok ? 0x71 : 0x72);
        frame[4] = (byte) kind;
        writeShort(frame, 6, panelId);
        if (data != null) {
            System.arraycopy(data, 0, frame, 8, data.length);
        }
        writeShort(frame, length - 2, checksum(frame, length - 2));
        return frame;
    }
}
