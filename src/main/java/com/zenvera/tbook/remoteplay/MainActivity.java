/*
 * Shows a video stream from a remote device and sends touch and button input back to it over one
 * TCP connection on port 8888, to the address typed into the ip field. A SocketThread connects and
 * reads frames in a loop. Each frame is a 4-byte header, then a 4-byte little-endian length, then
 * an H.264 payload that onFrame feeds to a MediaCodec drawing onto the SurfaceView. Status bits in
 * the header reach the UI thread through handler messages that recolor the buttons. Touches become
 * 12-byte packets written in order by a single-thread executor. The decoder exists only between
 * surfaceCreated and surfaceDestroyed, and onResume restarts the connection each time the activity
 * comes back.
 */
package com.zenvera.tbook.remoteplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity {

    /**
     * Codes the socket thread posts to handler. SUCCESS and FAILED switch the logo and show a
     * toast; the other six set run, single and auto to match the status bits.
     */
    private static final int MSG_SUCCESS = 1;
    private static final int MSG_FAILED = 2;
    private static final int MSG_RUN = 3;
    private static final int MSG_STOP = 4;
    private static final int MSG_SINGLE_RUN = 5;
    private static final int MSG_SINGLE_STOP = 6;
    private static final int MSG_AUTO_RUN = 7;
    private static final int MSG_AUTO_STOP = 8;

    private Button run;

    private Button single;

    private Button auto;

    private EditText ip;

    private TextView logo;

    private Toast toast;

    private MediaCodec mMediaCodec;

    /**
     * Number of frames queued so far, used as the presentation time at 25 per second: frame 50
     * gets 50 * 1000000 / 25 = 2,000,000 microseconds.
     */
    private long mCount = 0;

    private SurfaceView mSurfaceView;

    /**
     * The SocketThread started last. Each thread compares this with itself to decide whether it
     * still owns the socket field.
     */
    private volatile Thread thread = null;

    /**
     * Written only under the activity's monitor, by a SocketThread that is still current. Senders
     * and lifecycle methods read it without the lock.
     */
    private Socket socket;

    private InputStream is;

    /**
     * Set by each SendThread from the current socket, so onDestroy has a stream to close only if a
     * packet was sent.
     */
    private OutputStream os;

    /**
     * Its one worker runs every SendThread's run as a plain Runnable, so packets go out one at a
     * time in submission order. The SendThread objects are never started as threads.
     */
    private final ExecutorService sendExecutor = Executors.newSingleThreadExecutor();

    /**
     * Filled by the layout listener; touch scaling divides by these two sizes.
     */
    private int mSurfaceWidth;

    private int mSurfaceHeight;


    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        return super.onGenericMotionEvent(event);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mSurfaceView = findViewById(R.id.surfaceView);
        logo = findViewById(R.id.logo);
        ip = findViewById(R.id.ip);
        run = findViewById(R.id.run);
        single = findViewById(R.id.single);
        auto = findViewById(R.id.auto);
        Button half = findViewById(R.id.half);
        ImageButton home = findViewById(R.id.home);
        Button down = findViewById(R.id.down);
        ImageButton up = findViewById(R.id.up);

        ip.setOnEditorActionListener(onEditorActionListener);
        run.setOnTouchListener(onTouchButtonListener);
        single.setOnTouchListener(onTouchButtonListener);
        auto.setOnTouchListener(onTouchButtonListener);
        half.setOnTouchListener(onTouchButtonListener);
        home.setOnTouchListener(onTouchButtonListener);

        down.setOnClickListener(onClickListener);
        up.setOnClickListener(onClickListener);

        // Runs on every layout pass, so the stored size follows later resizes and rotations.
        mSurfaceView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mSurfaceWidth = mSurfaceView.getWidth();
                        mSurfaceHeight = mSurfaceView.getHeight();
                    }
                });

        // The decoder's life follows the surface: it is built when a surface exists and released
        // when the surface goes, so frames are only decoded onto a valid surface.
        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                init();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Null when no decoder was made, for example when init caught an IOException from
                // createDecoderByType.
                if(mMediaCodec == null){
                    return;
                }
                // Flush, stop, then release. Clearing the field makes the next surfaceCreated
                // build a fresh decoder.
                mMediaCodec.flush();
                mMediaCodec.stop();
                mMediaCodec.release();
                mMediaCodec = null;
            }
        });

        mSurfaceView.setOnTouchListener(onTouchPointListener);

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends already queued still run, but no new ones are accepted before the streams and
        // socket below are closed.
        sendExecutor.shutdown();
        try {
            if(is !=null) {
                is.close();
            }
            if(os !=null){
                os.close();
            }
            if(socket!= null){
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Closing the socket makes the socket thread's blocking read throw, which ends that
            // thread. onResume later starts a new connection.
            if(socket!= null){
                socket.close();
                handler.sendEmptyMessage(MSG_FAILED);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The saved address must be in the field before startSocket, because the new thread reads
        // the field's text to connect.
        ip.setText(getSavedIp());
        startSocket();
    }

    /**
     * Synchronized on the activity, the same monitor SocketThread takes when it claims the socket,
     * so replacing the thread and publishing a socket cannot interleave.
     */
    private synchronized void startSocket(){
        try {
            // Only one connection is kept at a time: the old socket is closed before a new thread
            // replaces the field, and an older thread that connects later closes its own socket.
            if(socket!= null){
                socket.close();
                handler.sendEmptyMessage(MSG_FAILED);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        thread = new SocketThread();
        thread.start();

    }

    /**
     * Writes its whole packet when a connected socket exists. An IOException is only printed, and
     * that packet is lost.
     */
    private class SendThread extends Thread{
        byte[] b;
        SendThread(byte[] b){
            this.b = b;
        }
        @Override
        public void run() {
            super.run();
            try {
                if(socket != null && socket.isConnected()){
                    // The stream is taken again for every packet, so sends always follow whichever
                    // socket is current.
                    os = socket.getOutputStream();
                    os.write(b);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Connects, claims the socket only if still the current thread, then reads frames until a read
     * fails. A failure anywhere is printed, and the finally block tidies up.
     */
    private  class SocketThread extends Thread{
        @Override
        public void run() {
            try {
                // Waits half a second before connecting. An interruption is printed, and the
                // connection attempt still goes ahead.
                sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // Buffers belong to this thread. The 1 MiB frameData limits which payloads get
            // decoded.
            byte[] frameTypeByte = new byte[4];
            byte[] frameLenByte = new byte[4];
            byte[] frameData = new byte[1024*1024];

            try {
                // Blocks until connected. An unknown host or a refused connection throws, which
                // skips to the catch and the finally.
                Socket connected = new Socket(ip.getText().toString(),8888);
                synchronized (MainActivity.this){
                    // If startSocket started a newer thread during the connect, this connection is
                    // closed and the field is left alone.
                    if(thread != this){
                        connected.close();
                        return;
                    }
                    socket = connected;
                }
                socket.setTcpNoDelay(true);
                socket.setKeepAlive(true);
                if(socket.isConnected()){
                    handler.sendEmptyMessage(MSG_SUCCESS);
                    // Asks for an 8 MiB receive buffer so bursts of video can queue in the kernel.
                    socket.setReceiveBufferSize(1024*1024*8);
                    is= socket.getInputStream();
                    // isConnected stays true after a socket has connected, even once it is closed,
                    // so this loop really ends when recvFully throws.
                    while (socket.isConnected()){
                        recvFully(frameTypeByte,4);
                        // Only the raw byte at index 1 of the header is used below.
                        byte b = frameTypeByte[1] ;

                        // Bits 7, 5 and 2 of the signed byte are tested. For b = (byte)0xA4 = -92:
                        // -92>>7 = -1, -92>>5 = -3 and -92>>2 = -23 all have bit 0 set, so this
                        // byte means STOP, single green and auto green.
                        int run_stop = b >> 7 & 0x01;
                        if(run_stop == 1){
                            // A message is posted only when the widget differs from the bit, so
                            // unchanged status does not flood the handler on every frame.
                            if(!run.getText().toString().equalsIgnoreCase("STOP")){
                                handler.sendEmptyMessage(MSG_STOP);
                            }
                        }else{
                            if(!run.getText().toString().equalsIgnoreCase("RUN")) {
                                handler.sendEmptyMessage(MSG_RUN);
                            }
                        }

                        int single_run = b>>5 & 0x01;
                        if(single_run == 1){
                            if(single.getCurrentTextColor() != Color.GREEN){
                                handler.sendEmptyMessage(MSG_SINGLE_RUN);
                            }
                        }else{
                            if(single.getCurrentTextColor() != Color.WHITE) {
                                handler.sendEmptyMessage(MSG_SINGLE_STOP);
                            }
                        }

                        int autoIsOpen = b>>2 & 0x01;
                        if (autoIsOpen == 1){
                            if(auto.getCurrentTextColor() != Color.GREEN){
                                handler.sendEmptyMessage(MSG_AUTO_RUN);
                            }
                        }else{
                            if(auto.getCurrentTextColor() != Color.WHITE){
                                handler.sendEmptyMessage(MSG_AUTO_STOP);
                            }
                        }

                        recvFully(frameLenByte,4);
                        // Little-endian length: bytes 10 00 00 00 give 16.
                        int frameLen = byteArrayToInt(frameLenByte);
                        // A payload that does not fit frameData is read and dropped without
                        // decoding, so the next header stays in step. A negative length also
                        // passes this check, and recvFully then throws for it.
                        if(frameLen <frameData.length){
                            recvFully(frameData,frameLen);
                            onFrame(frameData,0,frameLen);
                        }else{
                            // Worked example: a 3,000,000-byte payload is drained in reads of
                            // 1,048,576, 1,048,576 and 902,848 bytes.
                            while(frameLen > 0){
                                frameLen -= recvFully(frameData,Math.min(frameLen,frameData.length));
                            }
                        }
                    }
                }
            } catch (Exception ex){
                ex.printStackTrace();
            }finally {
                try {
                    // A thread that startSocket replaced leaves the socket field to the new one.
                    if(socket!= null && thread == this){
                        socket.close();
                        handler.sendEmptyMessage(MSG_FAILED);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Built in a field initializer, so it runs on the main thread's looper, and handleMessage may
     * touch views. Any toast still showing is cancelled first, so status toasts do not pile up.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(toast != null){
                toast.cancel();
            }
            switch (msg.what){
                case MSG_SUCCESS:
                    if(logo.getVisibility()==View.VISIBLE){
                        logo.setVisibility(View.GONE);
                    }
                    toast = Toast.makeText(MainActivity.this, R.string.connectionSuccess,Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case MSG_FAILED:
                    if(logo.getVisibility()==View.GONE){
                        logo.setVisibility(View.VISIBLE);
                    }
                    toast = Toast.makeText(MainActivity.this, R.string.connectionFailed,Toast.LENGTH_SHORT);
                    toast.show();
                    break;
                case MSG_RUN:
                    run.setText("RUN");
                    run.setTextColor(Color.GREEN);
                    break;
                case MSG_STOP:
                    run.setText("STOP");
                    run.setTextColor(Color.RED);
                    break;
                case MSG_SINGLE_RUN:
                    single.setTextColor(Color.GREEN);
                    break;
                case MSG_SINGLE_STOP:
                    single.setTextColor(Color.WHITE);
                    break;
                case MSG_AUTO_RUN:
                    auto.setTextColor(Color.GREEN);
                    break;
                case MSG_AUTO_STOP:
                    auto.setTextColor(Color.WHITE);
                    break;
            }
        }
    };

    /**
     * IME_NULL covers the Enter key from a hardware keyboard. Returning false lets the editor keep
     * its default handling.
     */
    TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId){
                case EditorInfo.IME_NULL :
                case EditorInfo.IME_ACTION_DONE :
                    // The reconnect starts before the save. The new thread reads the field itself
                    // after its 500 ms wait.
                    startSocket();
                    saveIp(ip.getText().toString());
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each button sends three pressed points and then a release along one vertical line.
            // The points are given as fractions of 800x600, scaled to the current video size.
            // Multiplying before dividing keeps integer precision: a width of 1280 gives
            // 1280*500/800 = 800.
            switch (v.getId()){
                case R.id.up:
                    clickPoint(videoWidth*500/800,videoHeight*560/600,true);
                    clickPoint(videoWidth*500/800,videoHeight*550/600,true);
                    clickPoint(videoWidth*500/800,videoHeight*540/600,true);
                    clickPoint(videoWidth*500/800,videoHeight*510/600,false);
                    break;
                case R.id.down:
                    clickPoint(videoWidth*200/800,videoHeight*20/600,true);
                    clickPoint(videoWidth*200/800,videoHeight*30/600,true);
                    clickPoint(videoWidth*200/800,videoHeight*40/600,true);
                    clickPoint(videoWidth*200/800,videoHeight*50/600,false);
                    break;

            }

        }
    };


    /**
     * Defaults stay until the decoder reports its output format. The fields are volatile because
     * onFrame writes them on the socket thread and the UI thread reads them.
     */
    private volatile int videoWidth = 800;
    private volatile int videoHeight = 600;


    //点击屏幕坐标
    View.OnTouchListener onTouchPointListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Maps view pixels to video pixels. With a surface 1600 wide and video 800 wide, a
            // touch at x = 400 sends x = 200.
            int x = (int) (motionEvent.getX()*videoWidth/mSurfaceWidth);
            int y = (int) (motionEvent.getY()*videoHeight/mSurfaceHeight);

            // Any other action value sends nothing, but the event is still consumed.
            switch (motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    clickPoint(x,y,true);
                    break;
                case MotionEvent.ACTION_MOVE:
                    clickPoint(x,y,true);
                    break;
                case MotionEvent.ACTION_UP:
                    clickPoint(x,y,false);
                    break;
            }
            return true;
        }
    };



    View.OnTouchListener onTouchButtonListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Fixed 12-byte template. Only byte 4, chosen per view, and byte 11, the press state,
            // change here.
            byte[] b = {0x02,0x00,0x00,0x00,0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x01};
            switch (v.getId()){
                case R.id.home:
                    b[4] = 0x61;
                    break;
                case R.id.run:
                    b[4] = 0x08;
                    break;
                case R.id.single:
                    b[4] = 0x09;
                    break;
                case R.id.auto:
                    b[4] = 0x30;
                    break;
                case R.id.half:
                    b[4] = 0x31;
                    break;
            }

            // Down sets byte 11 to 1 and up sets it to 0. Moves return early without sending. Any
            // other action, such as a cancel, sends the packet with byte 11 left at its starting
            // 0x01.
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                    b[11] = 0x01;
                    break;
                case MotionEvent.ACTION_UP:
                    b[11] = 0x00;
                    break;
                case MotionEvent.ACTION_MOVE:
                    return true;
            }
            sendExecutor.execute(new SendThread(b));
            return true;
        }
    };

    /**
     * Packet layout: byte 0 is 1, byte 1 is the press flag, bytes 2-3 are 0, bytes 4-7 hold x and
     * bytes 8-11 hold y, both little-endian. For example x = 500 becomes F4 01 00 00.
     */
    private void clickPoint(int x,int y,boolean pressDown){
        byte[] b = new byte[12];
        b[0] = 0x01;
        if(pressDown){
            b[1] = 0x01;
        }else{
            b[1] = 0x00;
        }
        b[2] = 0x00;
        b[3] = 0x00;

        byte[] byteX = intToByteArray(x);
        b[4] = byteX[0];
        b[5] = byteX[1];
        b[6] = byteX[2];
        b[7] = byteX[3];

        byte[] byteY = intToByteArray(y);
        b[8] = byteY[0];
        b[9] = byteY[1];
        b[10] = byteY[2];
        b[11] = byteY[3];
        // Packets are sent one at a time on the send executor's thread, in the order they were made.
        sendExecutor.execute(new SendThread(b));
    }

    /**
     * Waits without limit for a free input buffer, then queues the whole payload as one unit with
     * the next timestamp. It then drains every output already decoded, rendering each to the
     * surface, without waiting for more.
     */
    public void onFrame(byte[] buf, int offset, int length) {
        ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
        int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
        if (inputBufferIndex >= 0) {
            ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
            inputBuffer.clear();
            inputBuffer.put(buf, offset, length);
            mMediaCodec.queueInputBuffer(inputBufferIndex, 0, length, mCount * 1000000 / 25, 0);
            mCount++;
        }

        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        while (outputBufferIndex >= 0) {
            mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
            outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
        }
        // The drain loop stops on a negative code. Only when that code is the format-changed
        // signal is the video size reread. Crop bounds are inclusive, so crop-left 0 and
        // crop-right 1919 give a width of 1920.
        if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            MediaFormat format = mMediaCodec.getOutputFormat();
            videoWidth = format.getInteger(MediaFormat.KEY_WIDTH);
            if (format.containsKey("crop-left") && format.containsKey("crop-right")) {
                videoWidth = format.getInteger("crop-right") + 1 - format.getInteger("crop-left");
            }
            videoHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
            if (format.containsKey("crop-top") && format.containsKey("crop-bottom")) {
                videoHeight = format.getInteger("crop-bottom") + 1 - format.getInteger("crop-top");
            }
        }
    }

    /**
     * Returns the number of bytes read, which equals length unless length is 0. Callers rely on
     * the full count to stay aligned with the frame boundaries.
     */
    private int recvFully(byte[] b,int length) throws IOException {
        int recv = 0;
        int read = 0;
        // Loops until exactly length bytes have arrived, because one read on a socket may return
        // fewer. When the stream ends first (read returns -1) it throws, which ends the socket
        // thread.
        while ((read=is.read(b,recv,length-recv))>0){
            recv += read;
            if(recv >= length){
                break;
            }
        }
        // read is 0 only when no bytes were requested. A negative value means the stream ended
        // before length bytes came.
        if(read < 0){
            throw new IOException("connection closed by the device");
        }
        return recv;
    }



    /**
     * Uses the current videoWidth and videoHeight as the initial size and renders into the view's
     * surface. On IOException the error is only printed, and no decoder is configured.
     */
    private void init() {
        try {
            mMediaCodec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, videoWidth, videoHeight);
            Surface surface = mSurfaceView.getHolder().getSurface();
            mMediaCodec.configure(mediaFormat, surface, null, 0);
            mMediaCodec.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Little-endian. Masking with 0xFF stops sign extension, so {0xE8, 0x03, 0, 0} gives 1000, not
     * a negative number.
     */
    private int byteArrayToInt(byte[] b){
        return b[0] & 0xFF |
                (b[1] & 0xFF) << 8 |
                (b[2] & 0xFF) << 16 |
                (b[3] & 0xFF) << 24;
    }

    /**
     * Inverse of byteArrayToInt: 1000 becomes E8 03 00 00, low byte first.
     */
    private byte[] intToByteArray(int num) {
        byte[] result = new byte[4];
        for(int i = 0;i<4;i++){
            result[i] = (byte)((num>>(i*8))& 0xFF);
        }
        return result;
    }

    /**
     * commit writes to storage synchronously, here on the UI thread during the editor action.
     */
    private void saveIp(String ip){
        SharedPreferences sp = getSharedPreferences("RemotePlay", Context.MODE_PRIVATE);
        sp.edit().putString("ip",ip).commit();
    }
    /**
     * Returns the default when no address has been saved yet.
     */
    private String getSavedIp(){
        return getSharedPreferences("RemotePlay",Context.MODE_PRIVATE).getString("ip","");
    }

}
