/*
 * Robolectric unit tests of support classes in the unnamed package. Each test builds its subject
 * directly, sets fields by hand where the test needs a particular state, and checks one behaviour
 * against real Android views, menus, insets, media or web views. ctx is the Robolectric
 * application that all the tests share. Where a class takes a Method or a listener, the test
 * supplies a standard library method or a lambda so that the outcome can be read back.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Insets;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.LinearInterpolator;
import android.webkit.WebResourceRequest;
import android.widget.EditText;
import android.widget.FrameLayout;
import com.geophone.ecdis.R;
import com.google.android.material.textfield.TextInputLayout;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;
import net.galrevik.cityguide.CityGuide;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class LibAndroidTest {
  private final Context ctx = RuntimeEnvironment.getApplication();

  @Test public void pendingSpec() {
    PendingSpecParser p = new PendingSpecParser();
    p.store = new SharedStore();
    p.store.queue.add("a!b");
    // A head of a!b gives b as the spec's second part; once a!b!c is pushed, peekSpec returns
    // null.
    assertEquals("b", p.peekSpec().second);
    p.store.queue.push("a!b!c");
    assertNull(p.peekSpec());
  }

  @Test public void sparseKeyMap() {
    boolean[] seen = new boolean[52];
    // The first 51 values, read by index, must together cover each number from 1 to 51, so none of
    // them repeats.
    for (int i = 0; i < 51; i++) seen[SparseKeyMap.indexMap.valueAt(i)] = true;
    for (int v = 1; v <= 51; v++) assertTrue(seen[v]);
    assertEquals(0, SparseKeyMap.indexMap.get(1));
  }

  @Test public void viewAlpha() {
    View v = new View(ctx);
    ViewAlphaCompat c = new ViewAlphaCompat() {};
    // getViewAlpha reads back 0.5 and the transition alpha is 0.5, while getAlpha stays 1.0.
    c.setViewAlpha(v, 0.5f);
    assertEquals("0.5 0.5 1.0", v.getTransitionAlpha() + " " + c.getViewAlpha(v) + " " + v.getAlpha());
  }

  @Test public void transitionVisibility() {
    View v = new View(ctx);
    ViewTransitionHelper.setTransitionVisibilityCompat(v, View.INVISIBLE);
    assertEquals(View.INVISIBLE, v.getVisibility());
  }

  @Test public void menuClick() throws Exception {
    MenuItem item = new RoboMenuItem(7);
    MenuItemClickHandler m = new MenuItemClickHandler();
    // With a Method as source, the handler calls it with the clicked item: isNull gives false,
    // requireNonNull (which returns the item) gives true, and hashCode, which cannot take the item
    // as its only argument, ends in a RuntimeException.
    m.source = Objects.class.getMethod("isNull", Object.class);
    assertFalse(m.onMenuItemClick(item));
    m.source = Objects.class.getMethod("requireNonNull", Object.class);
    assertTrue(m.onMenuItemClick(item));
    m.source = Object.class.getMethod("hashCode");
    assertThrows(RuntimeException.class, () -> m.onMenuItemClick(item));
    MenuItem[] got = new MenuItem[1];
    // Built with a MenuItemWrapper and a listener, the handler passes the listener a new item that
    // keeps id 7 rather than the clicked one, and returns the listener's false.
    assertFalse(new MenuItemClickHandler(new MenuItemWrapper(), i -> (got[0] = i) == null).onMenuItemClick(item));
    assertNotSame(item, got[0]);
    assertEquals(7, got[0].getItemId());
  }

  @Test public void unhandledKey() {
    UnhandledKeyEventManager m = new UnhandledKeyEventManager();
    FrameLayout g = new FrameLayout(ctx);
    View child = new View(ctx);
    g.addView(child);
    // Nothing is found before viewsWithListeners exists. g is then registered but holds no
    // listeners, and child holds listeners under tag_unhandled_key_listeners but is not
    // registered. Once child is both, the search reaches it and ends in IllegalStateException.
    assertNull(m.findUnhandledKeyTarget(g));
    m.viewsWithListeners = new WeakHashMap();
    m.viewsWithListeners.put(g, null);
    child.setTag(R.id.tag_unhandled_key_listeners, new ArrayList<>(List.of("listener")));
    assertNull(m.findUnhandledKeyTarget(g));
    m.viewsWithListeners.put(child, null);
    assertThrows(IllegalStateException.class, () -> m.findUnhandledKeyTarget(g));
  }

  @Test public void insetsBuilder() {
    InsetsBuilderApi29 b = new InsetsBuilderApi29();
    b.insetsByType = new androidx.core.graphics.Insets[5];
    for (int i = 0; i < 5; i++) b.insetsByType[i] = androidx.core.graphics.Insets.of(i, 1, 2, 3);
    // build maps entry i of insetsByType to system window, system gesture, mandatory system
    // gesture, tappable element and stable insets, in that order; for example, entry 2, (2,1,2,3),
    // becomes the mandatory system gesture insets.
    WindowInsetsWrapper r = b.build();
    WindowInsets w = r.toWindowInsets();
    Insets[] got = {w.getSystemWindowInsets(), w.getSystemGestureInsets(), w.getMandatorySystemGestureInsets(),
        w.getTappableElementInsets(), w.getStableInsets()};
    for (int i = 0; i < 5; i++) assertEquals(Insets.of(i, 1, 2, 3), got[i]);
    // The built wrapper keeps the same array as overriddenInsets, and a builder made from that
    // wrapper builds equal window insets.
    assertSame(b.insetsByType, r.impl.overriddenInsets);
    assertEquals(w, new InsetsBuilderApi29(r).build().toWindowInsets());
  }

  @Test public void interpolatorHolder() {
    LinearInterpolator i = new LinearInterpolator();
    // The holder's platform animation carries the type mask 8, the interpolator itself and the 300
    // ms duration unchanged.
    PlatformAnimationImpl p = (PlatformAnimationImpl) new InterpolatorHolder(8, i, 300).impl;
    assertSame(i, p.animation.getInterpolator());
    assertEquals(8, p.animation.getTypeMask());
    assertEquals(300, p.animation.getDurationMillis());
  }

  /**
   * Behavior subclass with the (Context, AttributeSet) constructor used when a behavior is named
   * in layout attributes; it records the params it is attached to.
   */
  public static class RecordingBehavior extends Behavior {
    CoordinatorLayoutParams attached;
    public RecordingBehavior(Context c, AttributeSet a) { super(c, a); }
    @Override public void onAttachedToLayoutParams(CoordinatorLayoutParams p) { attached = p; }
  }

  /**
   * Builds params from attributes giving a 1px size, top gravity, keyline 3 and the given behavior
   * class name.
   */
  private CoordinatorLayoutParams params(String behavior) {
    return new CoordinatorLayoutParams(ctx, Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "1px")
        .addAttribute(android.R.attr.layout_height, "1px").addAttribute(android.R.attr.layout_gravity, "top")
        .addAttribute(R.attr.layout_keyline, "3").addAttribute(R.attr.layout_behavior, behavior).build());
  }

  @Test public void coordinatorParams() {
    CoordinatorLayoutParams p = params(RecordingBehavior.class.getName());
    assertEquals(Gravity.TOP, p.gravity);
    assertEquals(3, p.keyline);
    // Inflating the behavior attaches it to the params being built. An unknown name fails with a
    // message that places it in the androidx.coordinatorlayout.widget package.
    assertSame(p, ((RecordingBehavior) p.behavior).attached);
    assertEquals("Could not inflate Behavior subclass androidx.coordinatorlayout.widget.Nope",
        assertThrows(RuntimeException.class, () -> params("Nope")).getMessage());
  }

  @Test public void textInputA11y() {
    TextInputLayout t = new TextInputLayout(ctx);
    t.editText = new EditText(ctx);
    t.hint = "Name";
    t.placeholderText = "Bob";
    t.error = "Bad";
    t.counterMaxLength = 10;
    t.startLayout = new LabelGroup();
    t.startLayout.primaryView = t.editText;
    t.indicators = new TextInputLayout.Indicators();
    t.endLayout = new TextInputLayout.EndLayout();
    NodeInfoWrapper[] got = new NodeInfoWrapper[1];
    t.endLayout.activeDelegate = new TextInputLayout.EndIconDelegate() {
      @Override public void onInitializeAccessibilityNodeInfo(NodeInfoWrapper i) { got[0] = i; }
    };
    NodeInfoWrapper w = new NodeInfoWrapper(AccessibilityNodeInfo.obtain());
    new TextInputLayoutAccessibilityDelegate(t).onInitializeAccessibilityNodeInfo(t, w);
    AccessibilityNodeInfo n = w.info;
    // The node text joins the hint and the placeholder as "Name, Bob". The hint text and error are
    // set, the hint shows as showing, and the max length stays -1 despite a counterMaxLength of
    // 10.
    assertEquals("Name, Bob|Name|Bad|true|-1", n.getText() + "|" + n.getHintText() + "|" + n.getError() + "|"
        + n.isShowingHintText() + "|" + n.getMaxTextLength());
    // The end icon delegate is handed the same node wrapper afterwards.
    assertSame(w, got[0]);
  }

  /**
   * Activity subclass that counts invalidateOptionsMenu calls and throws whatever exception is
   * stored in back when back is pressed.
   */
  public static class Activity extends BaseActivity {
    int menus;
    RuntimeException back;
    @Override public void invalidateOptionsMenu() { menus++; }
    @Override public void onBackPressed() { throw back; }
  }

  @Test public void fragmentRunnable() {
    Activity a = Robolectric.buildActivity(Activity.class).get();
    // With 0 the runnable invalidates the options menu; with 1 it presses back.
    new FragmentRunnable(a, 0).run();
    assertEquals(1, a.menus);
    // On back, the exception for a call after onSaveInstanceState and the NullPointerException
    // about a missing fragment host handler are both absorbed, while any other exception is
    // rethrown.
    back(a, new IllegalStateException("Can not perform this action after onSaveInstanceState"));
    back(a, new NullPointerException("Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference"));
    assertThrows(IllegalStateException.class, () -> back(a, new IllegalStateException("other")));
  }

  private static void back(Activity a, RuntimeException e) {
    a.back = e;
    new FragmentRunnable(a, 1).run();
  }

  @Test public void playBeep() throws Exception {
    // The descriptor transform and the media info provider let Robolectric's MediaPlayer accept a
    // raw resource descriptor, and the create listener captures the player that BeepPlayer makes.
    DataSource.setFileDescriptorTransform((fd, offset) -> "at " + offset);
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
    MediaPlayer[] player = new MediaPlayer[1];
    ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
    new BeepPlayer(ctx, true).playBeep();
    ShadowMediaPlayer s = shadowOf(player[0]);
    // The player must be started, with a data source built from zxing_beep's descriptor, start
    // offset and length.
    assertEquals(ShadowMediaPlayer.State.STARTED, s.getState());
    try (AssetFileDescriptor beep = ctx.getResources().openRawResourceFd(R.raw.zxing_beep)) {
      assertEquals(DataSource.toDataSource(beep.getFileDescriptor(), beep.getStartOffset(), beep.getLength()), s.getDataSource());
    }
  }

  @Test public void webViewClient() {
    WebViewDialog d = new WebViewDialog(Robolectric.buildActivity(CityGuide.class).get(), "https://a.org/");
    d.show();
    DialogWebViewClient c = new DialogWebViewClient(d);
    shadowOf(d.webView).setCanGoBack(true);
    // Once the web view reports that it can go back, a history update enables the dialog's back
    // button.
    c.doUpdateVisitedHistory(d.webView, "https://b.org/", false);
    assertTrue(d.backButton.isEnabled());
    // For the proxied request, shouldOverrideUrlLoading returns false, and the dialog is no longer
    // showing afterwards.
    assertFalse(c.shouldOverrideUrlLoading(d.webView, (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class[]{WebResourceRequest.class}, (o, m, a) -> Uri.parse("https://x.Portal.Example.com/p"))));
    assertFalse(d.isShowing());
  }
}
