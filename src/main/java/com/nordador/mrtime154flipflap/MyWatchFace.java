/*
 * Draws a combined analog and digital watch face onto a canvas each frame: current hour and minute
 * digits, rotated hand bitmaps around one shared pivot, month, day and year text, a battery bar
 * and, in interactive mode, a background, moon-phase sprite and cover overlay. onDraw relies on
 * the bitmaps loaded in onApplyWindowInsets and on the scale and battery geometry set in
 * onSurfaceChanged. While the face is visible and interactive, a Handler loop redraws about every
 * 33 ms; in ambient mode redraws come from onTimeTick. A double tap toggles smooth versus stepping
 * seconds. A time-zone receiver is registered only while the face is visible.
 */
package com.nordador.mrtime154flipflap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.view.SurfaceHolder;
import android.view.WindowInsets;

import com.nordador.watchlib.DrawUtils;
import com.nordador.watchlib.MoonPhaseUtil;
import com.nordador.watchlib.SystemUtils;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyWatchFace extends CanvasWatchFaceService {

    @Override
    public Engine onCreateEngine() {
        return new Engine();
    }

    private static final int MSG_UPDATE_TIME = 0;
    /**
     * Integer division of 1000 by 30 gives 33 ms, so the interactive loop runs at about 30 frames
     * per second.
     */
    private static final long INTERACTIVE_UPDATE_RATE_MS = TimeUnit.SECONDS.toMillis(1) / 30;

    /**
     * Holds all drawing state; its callbacks set up resources, start and stop the redraw loop, and
     * render each frame in onDraw.
     */
    private class Engine extends CanvasWatchFaceService.Engine {


        /**
         * Guards the receiver pair so register and unregister each run at most once in turn;
         * Android throws if an unregistered receiver is unregistered.
         */
        boolean mRegisteredTimeZoneReceiver = false;
        boolean mLowBitAmbient;
        boolean mAmbient;

        /**
         * batteryX, batteryY and batteryHeight are fixed in scaled pixels by onSurfaceChanged,
         * while batteryWidth is recomputed on every frame from the charge level.
         */
        float batteryWidth;
        float batteryX;
        float batteryY;
        float batteryHeight;

        boolean isRound;

        /**
         * Drives the interactive redraw loop through MSG_UPDATE_TIME messages; EngineHandler holds
         * this engine only weakly.
         */
        final Handler mUpdateTimeHandler = new EngineHandler(this);

        /**
         * True moves the second hand continuously, false steps it once per second; a double tap
         * flips it.
         */
        boolean smoothMove = true;
        private Typeface arialBold;
        private Typeface arialNarrowBold;
        Paint arialBoldPaint;
        Paint arialNarrowBoldPaint;
        Paint batteryPaint;

        Bitmap hourImg;
        Bitmap minImg;
        Bitmap secImg;
        Bitmap bgImg;
        Bitmap bgCoverImg;
        Bitmap moonImg;

        /**
         * Multiplier from design coordinates to pixels, taken from DrawUtils after it is
         * initialised with the surface width.
         */
        float scale;
        Calendar mTime;

        /**
         * Indexed directly by Calendar.MONTH, which counts from 0, so index 0 is January.
         */
        String[] monthText = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};

        /**
         * On a zone change the shared calendar takes the new default zone, and invalidate makes
         * the next frame show it.
         */
        final BroadcastReceiver mTimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mTime.setTimeZone(TimeZone.getDefault());
                invalidate();
            }
        };

        /**
         * Stays true for 350 ms after a first tap, until tappedRunnable clears it; a tap inside
         * that window counts as the second of a double tap.
         */
        boolean tapped = false;
        Handler tappedHandler = new Handler();
        Runnable tappedRunnable = new Runnable() {
            @Override
            public void run() {
                tapped = false;
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // setAcceptsTapEvents(true) is what lets onTapCommand receive taps, so the double-tap
            // toggle depends on it.
            setWatchFaceStyle(new WatchFaceStyle.Builder(MyWatchFace.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .setAcceptsTapEvents(true)
                    .build());
            // Both text paints centre their text, so every x passed to drawText below is the
            // horizontal centre of the string.
            arialBold = Typeface.createFromAsset(getAssets(), "ArialBold.ttf");
            arialNarrowBold = Typeface.createFromAsset(getAssets(), "ArialNarrowBold.ttf");

            arialBoldPaint = new Paint();
            arialBoldPaint.setTypeface(arialBold);
            arialBoldPaint.setAntiAlias(true);
            arialBoldPaint.setTextAlign(Paint.Align.CENTER);
            arialBoldPaint.setColor(Color.WHITE);

            arialNarrowBoldPaint = new Paint();
            arialNarrowBoldPaint.setTypeface(arialNarrowBold);
            arialNarrowBoldPaint.setAntiAlias(true);
            arialNarrowBoldPaint.setTextAlign(Paint.Align.CENTER);
            arialNarrowBoldPaint.setColor(Color.WHITE);

            batteryPaint = new Paint();
            batteryPaint.setAntiAlias(true);

            // Created once and reused; onDraw only sets its time in milliseconds, so each frame
            // allocates no calendar.
            mTime = Calendar.getInstance();

        }

        @Override
        public void onDestroy() {
            // Drops any pending redraw message so the loop cannot invalidate a destroyed engine.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            super.onDestroy();
        }

        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);
            mLowBitAmbient = properties.getBoolean(WatchFaceService.PROPERTY_LOW_BIT_AMBIENT, false);
        }

        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);
            // Redraws only on an actual mode change, but updateTimer runs either way, because the
            // loop must stop on entering ambient and restart on leaving it.
            if (mAmbient != inAmbientMode) {
                mAmbient = inAmbientMode;
                invalidate();
            }

            updateTimer();
        }

        @Override
        public void onTapCommand(int tapType, int x, int y, long eventTime) {
            // Only TAP_TYPE_TAP changes state; any other tap type still reaches the invalidate
            // below.
            switch(tapType) {
                case TAP_TYPE_TAP:
                    // A second tap within 350 ms toggles smooth second-hand movement.
                    if (!tapped) {
                        tapped = true;
                        tappedHandler.postDelayed(tappedRunnable, 350);
                    } else {
                        tapped = false;
                        tappedHandler.removeCallbacks(tappedRunnable);
                        smoothMove = !smoothMove;
                    }

                    break;
            }

            invalidate();
        }

        @Override
        public void onApplyWindowInsets(WindowInsets insets) {
            super.onApplyWindowInsets(insets);

            // Picks the round or square background from the screen shape; every bitmap is reloaded
            // each time insets are applied.
            isRound = insets.isRound();

            if(isRound)
                bgImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.bg_circle);
            else
                bgImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.bg_square);
            bgCoverImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.cover_shadow);
            moonImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.moon);
            hourImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.needle_h);
            minImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.needle_m);
            secImg = DrawUtils.getInstance().scaledBitmap(getResources(), R.drawable.needle_s);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            // init must run before getScale; the battery bar fields depend on the scale it sets.
            DrawUtils.getInstance().init(width);
            scale = DrawUtils.getInstance().getScale();

            // Design coordinates times scale; at a scale of 1.5 the bar starts at 172.5, 451.5 and
            // is 12 px high.
            batteryX = 115 * scale;
            batteryY = 301 * scale;
            batteryHeight = 8 * scale;

        }

        /**
         * Moves the origin to the canvas centre, rotates by angle degrees and draws the bitmap
         * centred on that point. The restore then save pair needs a save() to have been made
         * earlier, and it leaves a fresh save on the stack for the next call.
         */
        public void rotateAndDraw(Canvas canvas, Bitmap bitmap, float angle){
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            canvas.translate(canvas.getWidth()/2,canvas.getHeight()/2);
            canvas.rotate(angle);
            canvas.drawBitmap(bitmap, -(bitmapWidth/2), -(bitmapHeight/2), DrawUtils.getInstance().getAntiPaint());

            canvas.restore();
            canvas.save();
        }

        public void rotateAndDrawShadow(Canvas canvas, Bitmap bitmap, float angle, float shadow){
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // Same as rotateAndDraw, but the pivot moves shadow pixels right and down, so the copy
            // sits offset from the real hand.
            canvas.translate(canvas.getWidth()/2 + shadow,canvas.getHeight()/2 + shadow);
            canvas.rotate(angle);
            canvas.drawBitmap(bitmap, -(bitmapWidth/2), -(bitmapHeight/2), DrawUtils.getInstance().getAntiPaint());

            canvas.restore();
            canvas.save();
        }

        /**
         * Pivots the bitmap at x, y instead of the canvas centre; the same restore then save
         * pairing with an earlier save() applies.
         */
        public void rotateAndDrawPosition(Canvas canvas, Bitmap bitmap, float angle, float x, float y) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();

            // x and y are in design units and are scaled here; all hand calls use the pivot 106,
            // 225.
            canvas.translate(x * DrawUtils.getInstance().getScale(), y * DrawUtils.getInstance().getScale());
            canvas.rotate(angle);
            // Integer halves centre the bitmap on the pivot; a 21 px wide hand is drawn from -10,
            // half a pixel off true centre.
            canvas.drawBitmap(bitmap, -(bitmapWidth/2), -(bitmapHeight/2), DrawUtils.getInstance().getAntiPaint());

            canvas.restore();
            canvas.save();

        }

        @Override
        public void onDraw(Canvas canvas, Rect bounds) {

            long now = System.currentTimeMillis();
            mTime.setTimeInMillis(now);

            // hours24 (0 to 23) feeds the digital readout, while hours (0 to 11) drives the analog
            // hour hand.
            float hours24 = mTime.get(Calendar.HOUR_OF_DAY);
            float hours = mTime.get(Calendar.HOUR);
            float min = mTime.get(Calendar.MINUTE);
            float sec = mTime.get(Calendar.SECOND);
            float mil = mTime.get(Calendar.MILLISECOND);

            float secAngle;
            float minAngle;
            float hourAngle;

            if(smoothMove) {
                // Each second is 6°, and milliseconds add fractions. At 3:10:15.500 the second
                // hand is 90 + 3 = 93°, the minute hand is 60 + 6 × 93/360 ≈ 61.55°, and the hour
                // hand is 90 + 30 × 61.55/360 ≈ 95.13°.
                secAngle = 6 * sec + (6 * mil) / 1000f;
                minAngle = 6 * min + (6 * (secAngle / 360));
                hourAngle = 30 * hours + (30 * (minAngle / 360));
            } else {
                // The second hand snaps to whole seconds, but the minute angle still includes the
                // millisecond fraction, so the minute and hour hands keep gliding.
                secAngle = 6 * sec;
                minAngle = 6 * min + (6 * ((6 * sec + (6 * mil) / 1000f) / 360));
                hourAngle = 30 * hours + (30 * (minAngle / 360));
            }

            // Clears the frame, then makes the single save() that every rotateAndDrawPosition call
            // restores to and re-saves.
            canvas.drawColor(Color.BLACK);
            canvas.save();
            // Ambient frames leave out the background, moon sprite, second hand and cover, and
            // draw only text, two hands and the battery bar.
            if (mAmbient) {

                // %02d zero-pads, so 7 o'clock shows as "07"; minutes are padded the same way.
                String hour24Str = String.format("%02d", (long) (hours24));
                arialBoldPaint.setTextSize(40 * scale);
                canvas.drawText(hour24Str, 117 * scale, 84 * scale, arialBoldPaint);

                String minStr = String.format("%02d", (long) (min));
                canvas.drawText(minStr, 184 * scale, 84 * scale, arialBoldPaint);

                rotateAndDrawPosition(canvas, minImg, minAngle, 106, 225);
                rotateAndDrawPosition(canvas, hourImg, hourAngle, 106, 225);


                arialNarrowBoldPaint.setTextSize(26 * scale);
                String month = monthText[mTime.get(Calendar.MONTH)];
                canvas.drawText(month, 106 * scale, 141 * scale, arialNarrowBoldPaint);

                arialBoldPaint.setTextSize(90 * scale);
                // The day of month is not padded, so the 5th shows as "5".
                String date= "" + mTime.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(date, 250 * scale, 194 * scale, arialBoldPaint);

                arialBoldPaint.setTextSize(44 * scale);
                String year = "" + mTime.get(Calendar.YEAR);
                canvas.drawText(year, 251 * scale, 272 * scale, arialBoldPaint);

                //배터리
                float power =  Math.round(SystemUtils.getBatteryIntent(MyWatchFace.this) * 100);
                String color = (power > 30) ? "#E8E8E8" : "#D84826";

                batteryPaint.setColor(Color.parseColor(color));
                batteryWidth = 1.3f * power * scale;
                canvas.drawRect(batteryX, batteryY, batteryX + batteryWidth, batteryY + batteryHeight, batteryPaint);

            } else {

                canvas.drawBitmap(bgImg, 0, 0, DrawUtils.getInstance().getAntiPaint());

                //달위상
                int position = (int)Math.floor(MoonPhaseUtil.getInstance().computeMoonPhase(Calendar.getInstance()) / 0.04);
                Bitmap moonPhaseImg = DrawUtils.getInstance().getTextBitmap(moonImg, 25, position);
                DrawUtils.getInstance().drawText(canvas, moonPhaseImg, new PointF(223, 50));


                String hour24Str = String.format("%02d", (long)(hours24));
                arialBoldPaint.setTextSize(40 * scale);
                canvas.drawText(hour24Str, 117 * scale, 84 * scale, arialBoldPaint);

                String minStr = String.format("%02d", (long)(min));
                canvas.drawText(minStr, 184 * scale, 84 * scale, arialBoldPaint);

                rotateAndDrawPosition(canvas, minImg, minAngle, 106, 225);
                rotateAndDrawPosition(canvas, hourImg, hourAngle, 106, 225);
                // The second hand is drawn after the hour and minute hands so it lies on top of
                // them.
                rotateAndDrawPosition(canvas, secImg, secAngle, 106, 225);

                arialNarrowBoldPaint.setTextSize(26 * scale);
                String month = monthText[mTime.get(Calendar.MONTH)];
                canvas.drawText(month, 106 * scale, 141 * scale, arialNarrowBoldPaint);

                arialBoldPaint.setTextSize(90 * scale);
                String date = "" + mTime.get(Calendar.DAY_OF_MONTH);
                canvas.drawText(date, 250 * scale, 194 * scale, arialBoldPaint);

                arialBoldPaint.setTextSize(44 * scale);
                String year = "" + mTime.get(Calendar.YEAR);
                canvas.drawText(year, 251 * scale, 272 * scale, arialBoldPaint);

                //배터리
                float power =  Math.round(SystemUtils.getBatteryIntent(MyWatchFace.this) * 100);
                String color = (power > 30) ? "#E8E8E8" : "#D84826";

                batteryPaint.setColor(Color.parseColor(color));
                batteryWidth = 1.3f * power * scale;
                canvas.drawRect(batteryX, batteryY, batteryX + batteryWidth, batteryY + batteryHeight, batteryPaint);

                // The cover bitmap is drawn last so it overlays the hands, text and battery bar.
                canvas.drawBitmap(bgCoverImg, 0, 0, DrawUtils.getInstance().getAntiPaint());

            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();

                // Update time zone in case it changed while we weren't visible.
                mTime.setTimeZone(TimeZone.getDefault());
            } else {
                unregisterReceiver();
            }

            // Whether the timer should be running depends on whether we're visible (as well as
            // whether we're in ambient mode), so we may need to start or stop the timer.
            updateTimer();
        }

        /**
         * Returns early when already registered, so repeated visibility events do not register the
         * receiver twice.
         */
        private void registerReceiver() {
            if (mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = true;
            IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
            MyWatchFace.this.registerReceiver(mTimeZoneReceiver, filter);
        }

        private void unregisterReceiver() {
            if (!mRegisteredTimeZoneReceiver) {
                return;
            }
            mRegisteredTimeZoneReceiver = false;
            MyWatchFace.this.unregisterReceiver(mTimeZoneReceiver);
        }

        /**
         * Starts/stops the {@link #mUpdateTimeHandler} timer based on the state of the watch face.
         */
        private void updateTimer() {
            // Clearing first keeps at most one update message pending; without it, every call
            // would start another parallel redraw loop.
            mUpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                mUpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Returns whether the {@link #mUpdateTimeHandler} timer should be running. The timer
         * should only run when we're visible and in interactive mode.
         */
        private boolean shouldTimerBeRunning() {
            return isVisible() && !isInAmbientMode();
        }

        /**
         * Handle updating the time periodically in interactive mode.
         */
        private void handleUpdateTimeMessage() {
            invalidate();
            if (shouldTimerBeRunning()) {
                long timeMs = System.currentTimeMillis();
                // Aligns the next frame to a 33 ms boundary; if timeMs % 33 is 10, the next
                // message comes 23 ms later.
                long delayMs = INTERACTIVE_UPDATE_RATE_MS - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                mUpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
            }
        }
    }


    /**
     * Static, with only a weak reference to the engine, so pending messages do not keep the engine
     * alive; messages arriving after it is collected are ignored.
     */
    private static class EngineHandler extends Handler {
        private final WeakReference<MyWatchFace.Engine> mWeakReference;
        public EngineHandler(MyWatchFace.Engine reference) {
            mWeakReference = new WeakReference<MyWatchFace.Engine>(reference);
        }
        @Override
        public void handleMessage(Message msg) {
            MyWatchFace.Engine engine = mWeakReference.get();
            if (engine != null) {
                switch (msg.what) {
                    case MSG_UPDATE_TIME:
                        engine.handleUpdateTimeMessage();
                        break;
                }
            }

        }
    }
}
