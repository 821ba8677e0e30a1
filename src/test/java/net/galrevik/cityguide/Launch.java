package net.galrevik.cityguide;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: `mvn -q test -Dtest=Launch [-Dintent=URI|send:TEXT] [-Dcommands="CMD;CMD"] [-Dseconds=N]`
 * runs CityGuide under Robolectric as the system starts it, lets it run, hands it the engine
 * commands, and prints what a user would see and the engine stand-in's log.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch extends AppRun {
    @Test
    public void run() throws Exception {
        String uri = System.getProperty("intent", "");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (uri.startsWith("send:")) {
            intent = new Intent(Intent.ACTION_SEND).setType("vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd")
                    .putExtra(Intent.EXTRA_TEXT, uri.substring(5));
        } else if (!uri.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        }
        start(intent);
        for (String command : System.getProperty("commands", "").split(";")) {
            if (!command.isEmpty()) {
                engine(command);
            }
        }
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 2);
        while (System.currentTimeMillis() < end) {
            pump();
        }
        System.out.println("CityGuide running: " + (activity.isFinishing() ? "no (finishing)" : "yes"));
        for (String line : screen()) {
            System.out.println(line);
        }
        System.out.println("engine log:");
        synchronized (ShadowCityGuide.class) {
            for (String call : ShadowCityGuide.log) {
                System.out.println("  " + call);
            }
        }
    }
}
