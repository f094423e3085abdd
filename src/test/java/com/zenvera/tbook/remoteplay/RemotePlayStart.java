package com.zenvera.tbook.remoteplay;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app with Robolectric as its host against a device at the address given by
 * the system property "address" (default 127.0.0.1), and prints what the screen shows. It does the
 * phone's part that Robolectric leaves undone: a video decoder with buffers as large as a frame,
 * and the surface's creation. Run it with: mvn -B test -Dtest=RemotePlayStart
 */
@RunWith(RobolectricTestRunner.class)
public class RemotePlayStart {

    @Test
    public void start() throws InterruptedException {
        AtomicInteger frames = new AtomicInteger();
        // The decoder only counts frames, and the count is printed each second.
        ActivityController<MainActivity> controller = launch((in, out) -> frames.incrementAndGet());
        MainActivity activity = controller.get();
        EditText ip = activity.findViewById(R.id.ip);
        ip.setText(System.getProperty("address", "127.0.0.1"));
        ip.onEditorAction(EditorInfo.IME_ACTION_DONE);

        View logo = activity.findViewById(R.id.logo);
        Button run = activity.findViewById(R.id.run);
        Button single = activity.findViewById(R.id.single);
        Button auto = activity.findViewById(R.id.auto);
        int toasts = 0;
        // 50 rounds of 100 ms run it for about 5 s. The state is printed every tenth round, once a
        // second.
        for (int tenth = 1; tenth <= 50; tenth++) {
            Thread.sleep(100);
            // Idling runs the posted main-looper work, so toasts and view updates happen here.
            shadowOf(Looper.getMainLooper()).idle();
            // When several toasts appear in one round, only the latest one's text is printed.
            if (ShadowToast.shownToastCount() != toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            if (tenth % 10 == 0) {
                // The video size is read by reflection, so getField fails if MainActivity has no
                // such fields.
                System.out.println("logo " + (logo.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + ", " + run.getText() + " in " + colour(run)
                        + ", single " + colour(single) + ", auto " + colour(auto)
                        + ", video " + ReflectionHelpers.getField(activity, "videoWidth") + "x"
                        + ReflectionHelpers.getField(activity, "videoHeight")
                        + ", frames decoded " + frames.get());
            }
        }
        controller.pause();
    }

    /** Starts MainActivity as a phone would, with the given video decoder behind its surface. */
    static ActivityController<MainActivity> launch(ShadowMediaCodec.CodecConfig.Codec decoder) {
        // Registered before the activity is built, so any AVC decoder it makes uses this config: 1
        // MiB input and output buffers.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new ShadowMediaCodec.CodecConfig(1024 * 1024, 1024 * 1024, decoder));
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        SurfaceView surfaceView = controller.get().findViewById(R.id.surfaceView);
        // Runs after setup, once the activity has registered its callbacks. Robolectric's fake
        // holder never calls surfaceCreated by itself.
        for (SurfaceHolder.Callback callback
                : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surfaceView.getHolder());
        }
        return controller;
    }

    private static String colour(Button button) {
        switch (button.getCurrentTextColor()) {
            case Color.GREEN:
                return "green";
            case Color.RED:
                return "red";
            case Color.WHITE:
                return "white";
            default:
                return "the theme's colour";
        }
    }
}
