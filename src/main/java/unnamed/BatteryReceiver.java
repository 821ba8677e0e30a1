package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import net.galrevik.cityguide.CityGuide;

/**
 * ACTION_BATTERY_CHANGED (sticky, so the current state arrives on registration): system message
 * 4434 with param1 = level in percent (-1 if unknown) and param2 = 1 on external power, else 0.
 */
public final class BatteryReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0 ? 1 : 0;
        CityGuide.OnNativeSystemMessage(4434, level * 100 / scale, charging, 0, 0, 0.0, 0.0, 0.0, 0.0);
    }
}
