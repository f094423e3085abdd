package com.zenvera.tbook.remoteplay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

/**
 * What the app does, through MainActivity as Robolectric starts it, with a loopback server on port
 * 8888 playing the device.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Toast texts the app shows when a connection opens or ends; tests detect connection state
     * through them.
     */
    private static final String SUCCESS = "connection success";
    private static final String FAILED = "connection failed";

    private ServerSocket server;
    private Socket peer;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private SharedPreferences preferences;
    /**
     * Payloads the fake decoder consumed, in order. The decoder adds to the list and the test
     * reads it, both under the list's own lock.
     */
    private final List<byte[]> decoded = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        server = new ServerSocket();
        // Lets the port be bound again at once after a previous test closed it.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(8888));
        // accept() gives up after 5 s, so a missing connection fails the test instead of hanging
        // it.
        server.setSoTimeout(5000);
        preferences = RuntimeEnvironment.getApplication()
                .getSharedPreferences("RemotePlay", Context.MODE_PRIVATE);
        // commit() writes synchronously, so the address is stored before the activity reads it on
        // resume.
        preferences.edit().putString("ip", "127.0.0.1").commit();
        // A phone's decoder: its output format is 1920x1088, cropped to 1280x720.
        controller = RemotePlayStart.launch(new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                // Copies whatever the codec hands in, so a test can compare exact bytes with what
                // it sent.
                byte[] payload = new byte[in.remaining()];
                in.get(payload);
                synchronized (decoded) {
                    decoded.add(payload);
                }
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto,
                                     int flags) {
                format.setInteger(MediaFormat.KEY_WIDTH, 1920);
                format.setInteger(MediaFormat.KEY_HEIGHT, 1088);
                format.setInteger("crop-left", 0);
                // Crop bounds are inclusive: 0..1279 by 0..719 gives a 1280x720 picture inside the
                // 1920x1088 buffer.
                format.setInteger("crop-right", 1279);
                format.setInteger("crop-top", 0);
                format.setInteger("crop-bottom", 719);
            }
        });
        activity = controller.get();
        // onResume connects to the saved address.
        peer = server.accept();
        // Ensures every test begins after the app has reported a successful connection.
        waitFor(() -> ShadowToast.showedToast(SUCCESS));
    }

    @After
    public void tearDown() throws IOException {
        // Pauses the activity before the sockets close, so the app drops its connection while the
        // server still exists.
        controller.pause();
        // peer is null when accept() never returned.
        if (peer != null) {
            peer.close();
        }
        server.close();
    }

    private void waitFor(BooleanSupplier condition) {
        // At most 500 polls 10 ms apart, about 5 s in all.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Runs work the app posted to the main thread, such as toasts and visibility changes,
            // which would otherwise never happen under Robolectric.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition still does not hold after the last poll.
        assertTrue(condition.getAsBoolean());
    }

    /** A frame from the device: header byte 1 holds the flags, then the length and the payload. */
    private void sendFrame(int flags, int length, byte... payload) throws IOException {
        // length is written as given rather than taken from payload, so the header can be built
        // independently; for example sendFrame(0x04, 0) sends the 8 bytes {0,4,0,0,0,0,0,0}.
        ByteBuffer frame = ByteBuffer.allocate(8 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.put(new byte[] {0, (byte) flags, 0, 0}).putInt(length).put(payload);
        OutputStream os = peer.getOutputStream();
        os.write(frame.array());
        os.flush();
    }

    private byte[] receive() throws IOException {
        peer.setSoTimeout(5000);
        byte[] packet = new byte[12];
        // readFully blocks until exactly one 12-byte packet has arrived, or the 5 s timeout
        // throws.
        new DataInputStream(peer.getInputStream()).readFully(packet);
        return packet;
    }

    /**
     * Builds the app's pointer packet: byte 0 is 1, byte 1 is the press state, x at offset 4 and y
     * at offset 8, little-endian. For example pointer(true, 400, 150) is
     * {1,1,0,0,0x90,1,0,0,0x96,0,0,0}.
     */
    private static byte[] pointer(boolean pressed, int x, int y) {
        return ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {1, (byte) (pressed ? 1 : 0), 0, 0}).putInt(x).putInt(y).array();
    }

    private List<String> receiveSwipe() throws IOException {
        List<String> packets = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            // Packets are kept as strings so a failing list comparison prints readable bytes.
            packets.add(Arrays.toString(receive()));
        }
        return packets;
    }

    /**
     * Three pressed points at y1..y3 and then a release at y4, all on the same x.
     */
    private static List<String> swipe(int x, int y1, int y2, int y3, int y4) {
        return Arrays.asList(Arrays.toString(pointer(true, x, y1)),
                Arrays.toString(pointer(true, x, y2)), Arrays.toString(pointer(true, x, y3)),
                Arrays.toString(pointer(false, x, y4)));
    }

    private static boolean closedByApp(Socket socket) throws IOException {
        socket.setSoTimeout(1000);
        try {
            // read() returns -1 only at end of stream, which means the app closed its side.
            return socket.getInputStream().read() < 0;
        } catch (SocketTimeoutException open) {
            // A timeout means the socket is still open and the app has sent nothing.
            return false;
        }
    }

    private void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only the action and the position matter
        // to the app.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void opensFullScreenWithEveryViewAndTheSavedAddress() {
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        for (int id : new int[] {R.id.surfaceView, R.id.logo, R.id.run, R.id.single, R.id.auto,
                R.id.half, R.id.down, R.id.home, R.id.up}) {
            assertNotNull(activity.findViewById(id));
        }
        assertEquals("127.0.0.1", ((EditText) activity.findViewById(R.id.ip)).getText().toString());
    }

    @Test
    public void confirmedAddressIsSavedAndConnectedUntilTheDeviceCloses() throws IOException {
        View logo = activity.findViewById(R.id.logo);
        // Once connected the app hides the logo.
        assertEquals(View.GONE, logo.getVisibility());

        EditText ip = activity.findViewById(R.id.ip);
        ip.setText("localhost");
        ShadowToast.reset();
        // Confirmed twice in a row: the app keeps only the newer of the two connections.
        ip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        ip.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("localhost", preferences.getString("ip", null));
        // Closes the setUp connection, leaving only the two new ones to inspect.
        peer.close();
        Socket first = server.accept();
        Socket second = server.accept();
        boolean firstClosed = closedByApp(first);
        // Exactly one of the two new sockets must have been closed by the app.
        assertTrue(firstClosed != closedByApp(second));
        peer = firstClosed ? second : first;
        (firstClosed ? first : second).close();
        waitFor(() -> ShadowToast.showedToast(SUCCESS) && logo.getVisibility() == View.GONE);

        // The device sends one frame and leaves: the app notices the end of the stream.
        ShadowToast.reset();
        sendFrame(0, 1, (byte) 7);
        peer.close();
        // End of stream counts as a failure: the failure toast appears and the logo returns.
        waitFor(() -> ShadowToast.showedToast(FAILED) && logo.getVisibility() == View.VISIBLE);
    }

    @Test
    public void otherEditorActionsNeitherSaveNorReconnect() throws IOException {
        EditText ip = activity.findViewById(R.id.ip);
        ip.setText("localhost");
        ip.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertEquals("127.0.0.1", preferences.getString("ip", null));
        // Waits 1.5 s for a connection that must not come.
        server.setSoTimeout(1500);
        try {
            server.accept().close();
            fail("reconnected");
        } catch (SocketTimeoutException expected) {
            // no new connection
        }
    }

    @Test
    public void headerFlagsSetTheButtons() throws IOException {
        Button run = activity.findViewById(R.id.run);
        Button single = activity.findViewById(R.id.single);
        Button auto = activity.findViewById(R.id.auto);
        // Stopped and single on, with a payload too long to decode: it is dropped, not parsed.
        byte[] tooLong = new byte[1024 * 1024];
        Arrays.fill(tooLong, (byte) 0xA0);
        // Flags 0xA0 set bit 7 (stopped) and bit 5 (single). The expected colours follow from
        // them: RUN reads STOP in red, single is green and auto is white.
        sendFrame(0xA0, tooLong.length, tooLong);
        waitFor(() -> run.getText().toString().equals("STOP")
                && run.getCurrentTextColor() == Color.RED
                && single.getCurrentTextColor() == Color.GREEN
                && auto.getCurrentTextColor() == Color.WHITE);
        // Flags 0x04 is bit 2 alone (auto), with an empty payload. Run returns to green RUN,
        // single turns white and auto turns green.
        sendFrame(0x04, 0);
        waitFor(() -> run.getText().toString().equals("RUN")
                && run.getCurrentTextColor() == Color.GREEN
                && single.getCurrentTextColor() == Color.WHITE
                && auto.getCurrentTextColor() == Color.GREEN);
    }

    @Test
    public void framesGoToTheDecoderWhoseCropSetsTheVideoSize() throws IOException {
        sendFrame(0, 3, (byte) 1, (byte) 2, (byte) 3);
        sendFrame(0, 1, (byte) 4);
        // The second frame is decoded after the first one's format change was read.
        waitFor(() -> {
            synchronized (decoded) {
                return decoded.size() == 2;
            }
        });
        assertArrayEquals(new byte[] {1, 2, 3}, decoded.get(0));
        View surfaceView = activity.findViewById(R.id.surfaceView);
        // The surface's bottom-right corner maps to 1280,720, the cropped size, not the 1920x1088
        // buffer size.
        touch(surfaceView, MotionEvent.ACTION_DOWN, surfaceView.getWidth(), surfaceView.getHeight());
        assertArrayEquals(pointer(true, 1280, 720), receive());
    }

    @Test
    public void touchesAreScaledToTheVideo() throws IOException {
        View surfaceView = activity.findViewById(R.id.surfaceView);
        float width = surfaceView.getWidth();
        float height = surfaceView.getHeight();
        touch(surfaceView, MotionEvent.ACTION_DOWN, width / 2, height / 4);
        // Half the width and a quarter of the height give 400 and 150, which implies an 800x600
        // video before any frame has arrived.
        assertArrayEquals(pointer(true, 400, 150), receive());
        // A drag of many moves: they arrive in order, and the release after them.
        for (int y = 1; y <= 300; y++) {
            touch(surfaceView, MotionEvent.ACTION_MOVE, width / 2, y);
        }
        touch(surfaceView, MotionEvent.ACTION_UP, width / 4, height / 2);
        int last = 0;
        for (int i = 0; i < 300; i++) {
            ByteBuffer move = ByteBuffer.wrap(receive()).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals(1, move.get(1));
            // Each move must arrive pressed and with a y strictly above the previous one; any
            // reordering fails this check.
            assertTrue(move.getInt(8) > last);
            last = move.getInt(8);
        }
        // The release is scaled the same way: a quarter of 800 is 200 and half of 600 is 300.
        assertArrayEquals(pointer(false, 200, 300), receive());
    }

    @Test
    public void keyButtonsSendPressAndRelease() throws IOException {
        View run = activity.findViewById(R.id.run);
        touch(run, MotionEvent.ACTION_DOWN, 1, 1);
        // A key packet: byte 0 is 2, byte 4 is the key code, 0x08 for run, and byte 11 is 1 on
        // press.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0x08, 0, 0, 1, 0, 0, 0, 1}, receive());
        touch(run, MotionEvent.ACTION_UP, 1, 1);
        // Byte 11 is 0 on release; the other bytes are unchanged.
        assertArrayEquals(new byte[] {2, 0, 0, 0, 0x08, 0, 0, 1, 0, 0, 0, 0}, receive());
    }

    @Test
    public void upAndDownSendVerticalDrags() throws IOException {
        activity.findViewById(R.id.up).performClick();
        // Up sends a drag at x 500 with y falling from 560 to 510; down sends one at x 200 with y
        // rising from 20 to 50.
        assertEquals(swipe(500, 560, 550, 540, 510), receiveSwipe());
        activity.findViewById(R.id.down).performClick();
        assertEquals(swipe(200, 20, 30, 40, 50), receiveSwipe());
    }
}
