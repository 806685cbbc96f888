/*
 * Reads the battery charge on demand and keeps no state between calls.
 */
package com.nordador.watchlib;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/** Readings of the device's state. */
public class SystemUtils {

    /** The battery charge as a fraction from 0 to 1, from the sticky ACTION_BATTERY_CHANGED broadcast. */
    public static float getBatteryIntent(Context context) {
        // A null receiver only returns the current sticky intent and registers nothing; if no such
        // broadcast has been sent yet, it returns null.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The cast avoids integer division: level 40 of scale 50 gives 0.8 rather than 0, and
        // missing extras give 0 / 100 = 0.
        return level / (float) scale;
    }
}
