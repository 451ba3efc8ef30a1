package com.garrevan.base.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * Tells whether the phone can count steps: it needs a step-counter sensor.
 */
public class StepSupportChecker {
    private final Context context;

    public StepSupportChecker(Context context) {
        this.context = context;
    }

    public boolean isSupported() {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        // Only the cumulative step counter counts. A phone with just a step detector is reported
        // as unsupported.
        return sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null;
    }
}
