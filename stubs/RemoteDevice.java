/*
 * Stand-in for the remote device that the app controls; the device itself is not rebuilt here.
 * Run it with: java stubs/RemoteDevice.java
 *
 * It listens on TCP port 8888 and serves one app at a time. It streams 25 frames a second in the
 * app's wire format, with a short placeholder payload since it has no H.264 encoder, and header
 * byte 1 carrying its state (bit 7 stopped, bit 5 single on, bit 2 auto on). It prints each 12-byte
 * packet that the app sends, and a press of key 0x08, 0x09 or 0x30 toggles stopped, single or auto.
 */

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RemoteDevice {

    private static final int PORT = 8888;

    private static final byte[] PLACEHOLDER_PAYLOAD = {0x00, 0x00, 0x00, 0x01};

    private static volatile boolean stopped = false;

    private static volatile boolean single = false;

    private static volatile boolean auto = false;

    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(PORT)) {
            System.out.println("Stand-in device listening on port " + PORT);
            while (true) {
                try (Socket socket = server.accept()) {
                    System.out.println("App connected from " + socket.getRemoteSocketAddress());
                    Thread frames = new Thread(() -> streamFrames(socket));
                    frames.start();
                    readPackets(socket.getInputStream());
                } catch (IOException e) {
                    System.out.println("Connection error: " + e.getMessage());
                }
                System.out.println("App disconnected; waiting for the next connection");
            }
        }
    }

    private static void streamFrames(Socket socket) {
        try {
            OutputStream os = socket.getOutputStream();
            while (!socket.isClosed()) {
                int flags = (stopped ? 0x80 : 0) | (single ? 0x20 : 0) | (auto ? 0x04 : 0);
                ByteBuffer frame = ByteBuffer.allocate(8 + PLACEHOLDER_PAYLOAD.length)
                        .order(ByteOrder.LITTLE_ENDIAN);
                frame.put(new byte[] {0x00, (byte) flags, 0x00, 0x00});
                frame.putInt(PLACEHOLDER_PAYLOAD.length);
                frame.put(PLACEHOLDER_PAYLOAD);
                os.write(frame.array());
                os.flush();
                Thread.sleep(1000 / 25);
            }
        } catch (IOException | InterruptedException e) {
            // The app has gone; the reader side notices it too.
        }
    }

    /** Reads 12-byte packets until the app closes the connection. */
    private static void readPackets(InputStream is) {
        DataInputStream in = new DataInputStream(is);
        byte[] b = new byte[12];
        while (true) {
            try {
                in.readFully(b);
            } catch (IOException e) {
                return;
            }
            ByteBuffer packet = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            if (b[0] == 0x01) {
                System.out.println("pointer " + (b[1] == 0x01 ? "pressed" : "released")
                        + " x=" + packet.getInt(4) + " y=" + packet.getInt(8));
            } else if (b[0] == 0x02) {
                boolean pressed = b[11] == 0x01;
                System.out.println(String.format("key 0x%02x %s", b[4], pressed ? "pressed" : "released"));
                if (pressed) {
                    toggle(b[4]);
                }
            } else {
                System.out.println("unknown packet starting with " + b[0]);
            }
        }
    }

    private static void toggle(byte code) {
        switch (code) {
            case 0x08:
                stopped = !stopped;
                break;
            case 0x09:
                single = !single;
                break;
            case 0x30:
                auto = !auto;
                break;
            default:
                return;
        }
        System.out.println("state: " + (stopped ? "stopped" : "running")
                + ", single " + (single ? "on" : "off") + ", auto " + (auto ? "on" : "off"));
    }
}
