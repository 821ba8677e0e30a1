package unnamed;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import net.galrevik.cityguide.CityGuide;

/**
 * Listens to the gps and network providers and hands every fix to CityGuide.onLocationUpdate.
 * geoFlags: 1 = not a gps fix (approximate), 8 = has speed, 16 = has bearing, 256 = has altitude.
 */
public final class GpsLocationListener implements LocationListener {
    @Override
    public final void onLocationChanged(Location location) {
        CityGuide.lastLocationTime = System.currentTimeMillis();
        int geoFlags = "gps".equals(location.getProvider()) ? 0 : 1;
        if (location.hasSpeed())
            geoFlags |= 8;
        if (location.hasBearing())
            geoFlags |= 16;
        // -1000 is the code's "no altitude" value (see the On/Off updates).
        int altitude = -1000;
        if (location.hasAltitude()) {
            geoFlags |= 256;
            altitude = (int) location.getAltitude();
        }
        // The gps provider puts the number of satellites used for the fix in the extras.
        Bundle extras = location.getExtras();
        int numSats = extras != null ? extras.getInt("satellites") : 0;
        CityGuide.onLocationUpdate(location.getLatitude(), location.getLongitude(), location.getBearing(),
                location.getSpeed(), location.getTime(), numSats, altitude, geoFlags);
    }

    // numSats -1 is logged as "On", -2 as "Off" (updateGpsListening(false) sends -2 too).
    @Override
    public final void onProviderEnabled(String provider) {
        CityGuide.onLocationUpdate(0.0, 0.0, 0.0, 0.0, 0L, -1, -1000, 0);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        CityGuide.onLocationUpdate(0.0, 0.0, 0.0, 0.0, 0L, -2, -1000, 0);
    }

    // Abstract before API 29 (minSdk 26), so it must exist; the status carries nothing we use.
    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
