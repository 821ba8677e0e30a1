package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.galrevik.cityguide.CityGuide;

/**
 * Alternative compass on the rotation vector sensor, same contract as OrientationListener:
 * read every `interval` ms, the azimuth and the pitch (degrees) go to OnNativeDevCompasLean.
 * status: -1 = wanted but not started, 0 = switched off by "Compass 0", 1 = running.
 */
public final class CompassListener implements SensorEventListener {
    public int status = -1;
    public int interval = 200;

    public final void start() {
        SensorManager sensorManager = (SensorManager) CityGuide.instance.getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(this);
        status = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR), interval * 1000) ? 1 : -1;
    }

    public final void stop() {
        ((SensorManager) CityGuide.instance.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        if (status == 1)
            status = -1;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        OrientationListener.sendOrientation(rotation);
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
