package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import net.galrevik.cityguide.CityGuide;

/**
 * Compass from the accelerometer and the magnetic field sensor, read every `interval` ms: the azimuth
 * and the pitch (degrees) go to the engine through OnNativeDevCompasLean.
 * status: -1 = wanted but not started, 0 = switched off by "Compass 0", 1 = running.
 */
public final class OrientationListener implements SensorEventListener {
    private final CityGuide guide;
    public int status = -1;
    // Sensor period in ms until "Compass N" sets it (SENSOR_DELAY_NORMAL's 200 ms).
    public int interval = 200;
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];

    public OrientationListener(CityGuide guide) {
        this.guide = guide;
    }

    public final void start() {
        SensorManager sensorManager = (SensorManager) guide.getSystemService(Context.SENSOR_SERVICE);
        // Unregister first: registering again would keep the old period.
        sensorManager.unregisterListener(this);
        int periodUs = interval * 1000;
        boolean started = sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), periodUs)
                && sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), periodUs);
        status = started ? 1 : -1;
    }

    public final void stop() {
        ((SensorManager) guide.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        if (status == 1)
            status = -1;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, gravity, 0, 3);
            return;
        }
        // One reading per magnetic field event, so both sensors together do not double the rate.
        System.arraycopy(event.values, 0, geomagnetic, 0, 3);
        float[] rotation = new float[9];
        // false until both sensors have delivered a usable reading
        if (!SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic))
            return;
        sendOrientation(rotation);
    }

    /** Hands the azimuth (0-360) and the pitch of a rotation matrix, in degrees, to the engine. */
    public static void sendOrientation(float[] rotation) {
        float[] orientation = SensorManager.getOrientation(rotation, new float[3]);
        CityGuide.OnNativeDevCompasLean((Math.toDegrees(orientation[0]) + 360.0) % 360.0, Math.toDegrees(orientation[1]));
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
