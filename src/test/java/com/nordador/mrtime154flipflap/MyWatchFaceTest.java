/*
 * Drives MyWatchFace through WearHost and checks the drawn screen pixel by pixel, then tests
 * DrawUtils, MoonPhaseUtil and SystemUtils directly. Each test starts a fresh host. Some checks
 * compare exact colours at fixed points, while others use shows to search an area for a near
 * match. Engine state is read by reflection by field name, so renaming smoothMove or mTime in the
 * face breaks those tests rather than the build.
 */
package com.nordador.mrtime154flipflap;

import static com.nordador.mrtime154flipflap.WearHost.changeZone;
import static com.nordador.mrtime154flipflap.WearHost.context;
import static com.nordador.mrtime154flipflap.WearHost.run;
import static com.nordador.mrtime154flipflap.WearHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.BatteryManager;
import android.support.wearable.watchface.WatchFaceService;

import com.nordador.watchlib.DrawUtils;
import com.nordador.watchlib.MoonPhaseUtil;
import com.nordador.watchlib.SystemUtils;

import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The watch face's jobs on a 360-pixel screen (one pixel a design unit), then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MyWatchFaceTest {

    /**
     * These are opaque ARGB values, so assertEquals against getPixel also requires full alpha.
     */
    static final int CIRCLE = 0xFF203050, SQUARE = 0xFF284830, RING = 0xFF808080, LIGHT = 0xFFE8E8E8, RED = 0xFFD84826,
            HOUR = 0xFFF0B420, MINUTE = 0xFF40C0F0, SECOND = 0xFFF03030;

    /** Whether some pixel of the area is within a small distance of the colour. */
    static boolean shows(WearHost host, int colour, int left, int top, int right, int bottom) {
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                int pixel = host.screen.getPixel(x, y);
                // The distance is the sum of the three channel differences, and alpha is ignored:
                // a pixel of (250, 250, 250) is 15 from white and matches. An empty area matches
                // nothing.
                if (Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                        + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 48) {
                    return true;
                }
            }
        }
        return false;
    }

    static Object field(WearHost host, String name) throws ReflectiveOperationException {
        // getDeclaredField sees only fields declared on the engine's own class, not inherited
        // ones.
        java.lang.reflect.Field field = host.engine.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(host.engine);
    }

    static void tap(WearHost host) {
        // Every tap passes event time 0, so the 350 ms window checked below must be measured
        // against the clock that run advances, not against this argument.
        host.engine.onTapCommand(WatchFaceService.Engine.TAP_TYPE_TAP, 100, 100, 0);
    }

    /** Digital time, month, day and year in white; hour and minute hands around the sub-dial at 106,225. */
    static void assertTimeAndDateShow(WearHost host) {
        assertTrue(shows(host, Color.WHITE, 97, 55, 137, 85));
        assertTrue(shows(host, Color.WHITE, 164, 55, 204, 85));
        assertTrue(shows(host, Color.WHITE, 56, 120, 156, 142));
        assertTrue(shows(host, Color.WHITE, 200, 128, 300, 195));
        assertTrue(shows(host, Color.WHITE, 200, 240, 300, 273));
        assertTrue(shows(host, HOUR, 46, 165, 166, 285));
        assertTrue(shows(host, MINUTE, 46, 165, 166, 285));
        // The bar ends past x 200 at 80 percent, and this check is shared with the ambient test,
        // so the bar must draw in ambient mode too.
        assertEquals(LIGHT, host.screen.getPixel(200, 305));
    }

    @Test
    public void interactiveFaceDrawsEveryPart() {
        WearHost host = start(360, true, 80);
        // Both points lie on the round face: the first inside the background circle, the second on
        // its outer ring.
        assertEquals(CIRCLE, host.screen.getPixel(30, 180));
        assertEquals(RING, host.screen.getPixel(180, 3));
        assertTimeAndDateShow(host);
        assertTrue(shows(host, SECOND, 46, 165, 166, 285));
    }

    @Test
    public void ambientFaceIsBlackWithoutBackgroundCoverOrSecondHand() {
        WearHost host = start(360, true, 80);
        // No run follows, so this check relies on the engine redrawing from inside the callback;
        // the stub's invalidate draws synchronously.
        host.engine.onAmbientModeChanged(true);
        assertEquals(Color.BLACK, host.screen.getPixel(30, 180));
        assertEquals(Color.BLACK, host.screen.getPixel(180, 3));
        assertTimeAndDateShow(host);
        assertFalse(shows(host, SECOND, 46, 165, 166, 285));
    }

    @Test
    public void doubleTapTogglesSmoothSecondHand() throws ReflectiveOperationException {
        WearHost host = start(360, true, 80);
        tap(host);
        // No time passes between the two taps, so they fall within the double-tap window and flip
        // smoothMove from its starting true to false.
        tap(host);
        assertEquals(false, field(host, "smoothMove"));
    }

    @Test
    public void tapsFurtherApartThan350MsChangeNothing() throws ReflectiveOperationException {
        WearHost host = start(360, true, 80);
        tap(host);
        // 400 ms is past the 350 ms window, so the second tap starts a new pair instead of
        // completing one.
        run(Duration.ofMillis(400));
        tap(host);
        assertEquals(true, field(host, "smoothMove"));
    }

    @Test
    public void screenShapePicksTheBackground() {
        // The corner lies outside the circle: a round screen leaves it black, while a square
        // screen fills it with SQUARE.
        assertEquals(Color.BLACK, start(360, true, 80).screen.getPixel(2, 2));
        assertEquals(SQUARE, start(360, false, 80).screen.getPixel(2, 2));
    }

    @Test
    public void batteryBarIs130UnitsAtFullChargeAndShorterInProportion() {
        WearHost host = start(360, true, 80);
        // At 80 percent the bar is 0.8 × 130 = 104 units, so its right end falls between x 216 and
        // 222; this puts its left end near x 114.
        assertEquals(LIGHT, host.screen.getPixel(216, 305));
        assertEquals(CIRCLE, host.screen.getPixel(222, 305));
    }

    @Test
    public void batteryBarTurnsRedAt30Percent() {
        WearHost host = start(360, true, 30);
        // At 30 percent the bar is 39 units and ends between x 150 and 157, which is consistent
        // with the same left end.
        assertEquals(RED, host.screen.getPixel(150, 305));
        assertEquals(CIRCLE, host.screen.getPixel(157, 305));
    }

    @Test
    public void batteryFractionIsLevelOverScale() {
        // A new sticky broadcast replaces the earlier one, so 40 of 50 is the reading that gives
        // 0.8.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40).putExtra(BatteryManager.EXTRA_SCALE, 50));
        assertEquals(0.8f, SystemUtils.getBatteryIntent(context()), 1e-6);
    }

    @Test
    public void moonShowsTodaysPhaseFrame() {
        WearHost host = start(360, true, 80);
        // The strip holds 25 frames, so each covers 0.04 of the month; the test art gives frame n
        // a blue of 10 × n, so a phase of 0.3 picks frame 7 and blue 70.
        int frame = (int) Math.floor(MoonPhaseUtil.getInstance().computeMoonPhase(Calendar.getInstance()) / 0.04);
        assertEquals(10 * frame, Color.blue(host.screen.getPixel(243, 70)));
    }

    @Test
    public void moonPhaseIsZeroAtNewMoonAndHalfAtFullMoon() {
        Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // set leaves the current seconds and milliseconds in place; the 0.03 tolerance, about 0.9
        // day, covers them.
        date.set(2024, Calendar.JANUARY, 11, 11, 57);
        double newMoon = MoonPhaseUtil.getInstance().computeMoonPhase(date);
        // A new moon can wrap to just below 1, so both ends of the range count.
        assertTrue(newMoon < 0.03 || newMoon > 0.97);
        // This date lies before the reference, so it exercises the negative-remainder wrap.
        date.set(1999, Calendar.DECEMBER, 22, 17, 31);
        assertEquals(0.5, MoonPhaseUtil.getInstance().computeMoonPhase(date), 0.03);
    }

    @Test
    public void textBitmapCutsTheFrameAtItsIndex() {
        Bitmap strip = BitmapFactory.decodeResource(context().getResources(), R.drawable.moon);
        Bitmap frame = DrawUtils.getInstance().getTextBitmap(strip, 25, 7);
        assertEquals(strip.getWidth() / 25, frame.getWidth());
        assertEquals(70, Color.blue(frame.getPixel(20, 20)));
    }

    @Test
    public void visibleFaceFollowsTimeZoneChangesAndHiddenFaceStopsListening() throws ReflectiveOperationException {
        // changeZone alters the JVM-wide default, so the default is restored for the tests that
        // run afterwards.
        TimeZone saved = TimeZone.getDefault();
        try {
            WearHost host = start(360, true, 80);
            changeZone("Asia/Seoul");
            // Duration.ZERO runs only what is already queued, which here is delivery of the zone
            // broadcast.
            run(Duration.ZERO);
            assertEquals("Asia/Seoul", ((Calendar) field(host, "mTime")).getTimeZone().getID());
            // Once hidden, the face must stop listening, so the next zone change has to leave
            // mTime on Seoul.
            host.engine.onVisibilityChanged(false);
            changeZone("America/New_York");
            run(Duration.ZERO);
            assertEquals("Asia/Seoul", ((Calendar) field(host, "mTime")).getTimeZone().getID());
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void timerRedrawsAbout30TimesASecondOnlyWhileVisibleAndInteractive() {
        WearHost host = start(360, true, 80);
        run(Duration.ofSeconds(1));
        // About 30 frames a second means a delay near 33 ms; at least 30 frames must land in one
        // second of looper time.
        assertTrue(host.frames >= 30);
        host.engine.onAmbientModeChanged(true);
        int frames = host.frames;
        run(Duration.ofSeconds(1));
        assertEquals(frames, host.frames);
        // In ambient mode the timer is idle, and each time tick must draw exactly one frame.
        host.engine.onTimeTick();
        assertEquals(frames + 1, host.frames);
        // Returning to interactive and then hiding checks that being hidden alone is enough to
        // stop the timer.
        host.engine.onAmbientModeChanged(false);
        host.engine.onVisibilityChanged(false);
        frames = host.frames;
        run(Duration.ofSeconds(1));
        assertEquals(frames, host.frames);
    }
}
