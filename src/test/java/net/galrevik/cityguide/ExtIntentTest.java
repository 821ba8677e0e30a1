/*
 * Feeds the activity intents from outside, at launch through start() and later through
 * controller.newIntent(), and checks the "cgcmd" text each one produces. Location links become
 * "cgcmd view" commands and shared text is passed on. Extras show toasts, pass a token, clear
 * notifications or name a picked media file. A command that arrives before OpenGLReady is held,
 * and one that arrives while paused is stored in CityGuide.pendingCommand instead of being sent
 * through OnExtCommand.
 */
package net.galrevik.cityguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Location links, commands from other apps, launch and new-intent extras. */
@RunWith(RobolectricTestRunner.class)
public class ExtIntentTest extends AppRun {
    /**
     * Builds an ACTION_VIEW intent for a link.
     */
    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /**
     * Wraps each expected command as the OnExtCommand entry that engineCalls() records, rewriting
     * the passed array in place.
     */
    private static List<String> ext(String... commands) {
        for (int i = 0; i < commands.length; i++) {
            commands[i] = "OnExtCommand(" + commands[i] + ")";
        }
        return Arrays.asList(commands);
    }

    @Test
    public void locationLinkWaitsForOpenGLReadyThenGoesStraightToTheEngineWhileResumed() {
        start(view("geo:59.91,10.75"));
        assertTrue(engineCalls("OnExtCommand").isEmpty());
        engine("OpenGLReady");
        controller.newIntent(view("https://maps.google.com/maps?saddr=Home&daddr=-33.5,-151.25"));
        // A view command carries the latitude, the longitude, the fixed fields 361 -1 0 and a
        // label with hemisphere letters and five decimals, so -33.5,-151.25 gives S33.50000
        // W151.25000; the maps link's daddr is used and its saddr is ignored.
        assertEquals(ext("cgcmd view 59.91 10.75 361 -1 0 {N59.91000 E10.75000}",
                "cgcmd view -33.5 -151.25 361 -1 0 {S33.50000 W151.25000}"), engineCalls("OnExtCommand"));
        // While the activity is paused, a new link is stored in pendingCommand instead of being
        // sent.
        controller.pause();
        controller.newIntent(view("geo:1.5,2.5"));
        assertEquals(2, engineCalls("OnExtCommand").size());
        assertEquals("cgcmd view 1.5 2.5 361 -1 0 {N1.50000 E2.50000}", CityGuide.pendingCommand);
    }

    @Test
    public void geoLinksTakeTheLabelAndAClampedZoom() {
        // Pairs of a link and the expected command tail: a q=lat,lon(label) link gives 0 and the
        // label with its braces turned into brackets; z=12 gives 1000000, z=30 is clamped to 4000,
        // and z=0 gives 200000000.
        String[] cases = {"geo:0,0?q=59.91,10.75(Pier {4})", "0 {Pier [4]}",
                "geo:59.91,10.75?z=12", "1000000 {N59.91000 E10.75000}",
                "geo:59.91,10.75?z=30", "4000 {N59.91000 E10.75000}",
                "geo:59.91,10.75?z=0", "200000000 {N59.91000 E10.75000}"};
        for (int i = 0; i < cases.length; i += 2) {
            // handleGeoIntent is static and writes pendingCommand directly, so no activity is
            // involved.
            CityGuide.handleGeoIntent(view(cases[i]));
            assertEquals("cgcmd view 59.91 10.75 361 -1 " + cases[i + 1], CityGuide.pendingCommand);
        }
        // Cleared first so the null check below reflects only the query that has no coordinates.
        CityGuide.pendingCommand = null;
        CityGuide.handleGeoIntent(view("geo:0,0?q=Oslo"));
        assertEquals(null, CityGuide.pendingCommand);
    }

    @Test
    public void commandFromAnotherAppReachesTheEngine() {
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "cgcmd route home");
        // start() gets a copy, so setting text/plain on send later leaves the launch intent's
        // custom type intact; of the two SEND intents carrying the same text, exactly one reaches
        // the engine.
        start(new Intent(send).setType("vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd"));
        engine("OpenGLReady");
        controller.newIntent(send.setType("text/plain"));
        assertEquals(ext("cgcmd route home"), engineCalls("OnExtCommand"));
    }

    @Test
    public void extrasToastSetTokenClearNotificationsAndHandOnThePickedMedia() {
        // The launch extras show a toast and pass the token as OnSetToken with 251 and 0.
        start(new Intent(Intent.ACTION_MAIN).putExtra("showtoast", "Hello").putExtra("FBNotificatorToken", "tok1"));
        assertEquals("Hello", latestToast());
        assertTrue(engineCalls("OnSetToken").contains("OnSetToken(251, 0, tok1)"));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());
        // With the combined key the toast shows at once and notifications are cleared 5 seconds
        // later: they are still present at 4900 ms and gone at 5000 ms.
        controller.newIntent(new Intent().putExtra("showtoast&clearnotification", "Bye"));
        assertEquals("Bye", latestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(shadowOf(manager).getAllNotifications().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        // A GalleryResult path is passed on as a mediafile command without the "*" prefix and
        // without waiting for OpenGLReady.
        controller.newIntent(new Intent().putExtra("GalleryResult", "/pics/a.jpg"));
        assertEquals(ext("cgcmd mediafile /pics/a.jpg"), engineCalls("OnExtCommand"));
    }
}
