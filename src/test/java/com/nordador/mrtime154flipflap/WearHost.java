/*
 * Plays the system's role for MyWatchFace. start builds the service with Robolectric, hands its
 * engine a proxy SurfaceHolder whose canvases all draw into one bitmap, and calls the lifecycle
 * callbacks in order. run advances the paused main looper so that posted redraws and broadcasts
 * take effect. Tests read the bitmap and the frame count, and the run test writes interactive and
 * ambient PNGs of the current time.
 */
package com.nordador.mrtime154flipflap;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Wear OS's part for MyWatchFace under Robolectric, which builds the service but drives no wallpaper
 * engine. Run: mvn -q test -Dtest=WearHost [-Dsize=360] [-Dround=true] [-Dbattery=80] [-Dzone=Asia/Seoul]
 */
@RunWith(RobolectricTestRunner.class)
public class WearHost {

    /**
     * The host never clears this bitmap, so each frame draws over the last one.
     */
    Bitmap screen;
    /**
     * Counts lockCanvas calls, which is one per frame drawn.
     */
    int frames;
    CanvasWatchFaceService.Engine engine;

    /** A screen of size x size pixels, a battery at the given percent, and the engine started in Wear OS's order. */
    static WearHost start(int size, boolean round, int battery) {
        WearHost host = new WearHost();
        host.screen = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        // Any other method answers null; that is enough for void and object-returning methods, but
        // one returning a primitive would throw on unboxing.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
                new Class<?>[] {SurfaceHolder.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "lockCanvas" -> {
                        host.frames++;
                        yield new Canvas(host.screen);
                    }
                    // These are the bounds the stub's invalidate hands to onDraw.
                    case "getSurfaceFrame" -> new Rect(0, 0, size, size);
                    default -> null;
                });
        // The battery is sent before the engine exists so that the sticky intent is already there
        // at first draw; with scale 100, the level is the percent.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, battery).putExtra(BatteryManager.EXTRA_SCALE, 100));
        host.engine = Robolectric.setupService(MyWatchFace.class).onCreateEngine();
        // The stub engine keeps this holder, and its invalidate draws through it, so onCreate must
        // come first.
        host.engine.onCreate(holder);
        host.engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, size, size);
        host.engine.onApplyWindowInsets(new WindowInsets.Builder().setRound(round).build());
        host.engine.onPropertiesChanged(new Bundle());
        // Visibility comes last, so anything it starts already has the size, shape and properties
        // set.
        host.engine.onVisibilityChanged(true);
        // Runs whatever the callbacks posted, such as a first frame or the redraw timer.
        run(Duration.ZERO);
        return host;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void run(Duration time) {
        // Robolectric's paused looper moves its clock forward by the given time and runs each task
        // that falls due; ZERO runs only tasks due now.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    static void changeZone(String zone) {
        // The default zone is changed before the broadcast, so a receiver that reads the default
        // sees the new zone.
        TimeZone.setDefault(TimeZone.getTimeZone(zone));
        context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
    }

    void save(String file) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument is ignored.
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file);
    }

    @Test
    public void run() throws IOException {
        // Integer.getInteger reads a system property, such as one set with -Dsize, and falls back
        // to 360.
        int size = Integer.getInteger("size", 360);
        boolean round = Boolean.parseBoolean(System.getProperty("round", "true"));
        int battery = Integer.getInteger("battery", 80);
        String zone = System.getProperty("zone");
        System.out.printf("size=%d round=%b battery=%d zone=%s%n", size, round, battery, zone);
        WearHost host = start(size, round, battery);
        if (zone != null) {
            changeZone(zone);
        }
        // One second of the interactive timer runs before the frame is saved.
        run(Duration.ofSeconds(1));
        host.save("target/watch-interactive.png");
        host.engine.onAmbientModeChanged(true);
        // In ambient mode only a time tick draws, so it produces the frame for the ambient
        // picture.
        host.engine.onTimeTick();
        host.save("target/watch-ambient.png");
        host.engine.onVisibilityChanged(false);
        host.engine.onDestroy();
    }
}
