/*
 * Plain JUnit tests of unnamed-package classes that run without Android. They cover barcode
 * compaction decoding, response values, scheduler delays, path data copies, unzipping, suppressed
 * exception bookkeeping, listener defaults and text direction. Each test builds its subject
 * directly and compares its result with numbers or strings worked out by hand. tmp supplies the
 * zip files and the output folder.
 */
package unnamed;

import static org.junit.Assert.*;

import com.google.zxing.FormatException;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test public void barcodeNumeric() throws Exception {
    StringBuilder sb = new StringBuilder();
    // Codewords 1 and 624, read up to the 900 latch, form the base-900 number 1*900+624=1524;
    // dropping the leading 1 gives 524. The return value is the index of the latch, 3.
    assertEquals(3, BarcodeTextDecoder.decodeNumericCompaction(new int[]{4, 1, 624, 900}, 1, sb));
    assertEquals("524", sb.toString());
    // A lone 624 has no leading 1 to drop, which decodeNumericCompaction reports as a
    // FormatException.
    assertThrows(FormatException.class, () -> BarcodeTextDecoder.decodeNumericCompaction(new int[]{2, 624}, 1, sb));
  }

  @Test public void barcodeTextModes() {
    // A LL b AS C ML 1 PL ; PAL ML PS < AL PS > LL PS @ d ML LL e sp
    int[] v = {0, 27, 1, 27, 2, 28, 1, 25, 0, 29, 28, 29, 1, 28, 29, 2, 27, 29, 3, 3, 28, 27, 4, 26};
    // After the leading length codeword, each pair of values is packed into one codeword as
    // high*30+low. The tail adds 913 with x, the 900 latch, the pair 7,26 and a closing 902.
    int n = v.length / 2 + 1;
    int[] cw = new int[n + 5];
    cw[0] = cw.length;
    for (int i = 0; i < v.length; i += 2) cw[1 + i / 2] = v[i] * 30 + v[i + 1];
    cw[n] = 913; cw[n + 1] = 'x'; cw[n + 2] = 900; cw[n + 3] = 7 * 30 + 26; cw[n + 4] = 902;
    StringBuilder sb = new StringBuilder();
    // Decoding stops at the 902 and returns its index, n+4. The 913 adds x as a single byte, and
    // 7,26 after the latch add H and a space.
    assertEquals(n + 4, BarcodeTextDecoder.decodeTextCompaction(cw, 1, sb));
    assertEquals("AbC1;<>@de xH ", sb.toString());
  }

  @Test public void backendResponse() {
    BackendResponse r = new BackendResponse(2, 5L);
    assertEquals(r, new BackendResponse(2, 5L));
    assertEquals(r.hashCode(), new BackendResponse(2, 5L).hashCode());
    assertNotEquals(r, new BackendResponse(3, 5L));
    // Status 2 prints as TRANSIENT_ERROR, and equality and hashCode cover both the status and the
    // wait time.
    assertEquals("BackendResponse{status=TRANSIENT_ERROR, nextRequestWaitMillis=5}", r.toString());
    // A status of 0 makes the constructor throw NullPointerException.
    assertThrows(NullPointerException.class, () -> new BackendResponse(0, 5L));
  }

  @Test public void schedulerDelay() {
    DelaySettings d = new DelaySettings();
    d.baseDelay = 30000;
    d.maxDelay = 400000;
    JobPriority p = new JobPriority();
    SchedulerSettings s = new SchedulerSettings(() -> 1000L, new HashMap<>(Map.of(p, d)));
    // With a base delay of 30000 and attempt 3 the delay is 270000. A second argument of 301000,
    // against the clock's 1000, lifts it to the 300000 left until then. Attempt 4 is capped at the
    // maxDelay of 400000.
    assertEquals(270000, s.computeNextCallTime(p, 0, 3));
    assertEquals(300000, s.computeNextCallTime(p, 301000, 3));
    assertEquals(400000, s.computeNextCallTime(p, 0, 4));
  }

  @Test public void vectorPath() {
    VectorPath a = new VectorPath() {};
    PathDataNode[] nodes = {new PathDataNode('M', new float[]{1, 2})};
    a.setPathData(nodes);
    PathDataNode held = a.getPathData()[0];
    // setPathData copies the nodes. With the same node types it updates the held copies in place,
    // so the earlier held node sees the new value 4; a changed type replaces the copies.
    assertNotSame(nodes[0], held);
    nodes[0].params[1] = 4;
    a.setPathData(nodes);
    assertSame(held, a.getPathData()[0]);
    assertEquals(4f, held.params[1], 0);
    nodes[0].type = 'L';
    a.setPathData(nodes);
    assertNotSame(held, a.getPathData()[0]);
    // The copy constructor gives b node copies of its own.
    VectorPath b = new VectorPath(a) {};
    assertNotSame(a.getPathData()[0], b.getPathData()[0]);
    assertEquals('L', b.getPathData()[0].type);
  }

  /**
   * Writes a zip with a single entry of the given name containing hi.
   */
  private File zip(String name) throws Exception {
    File f = tmp.newFile();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
      z.putNextEntry(new ZipEntry(name));
      z.write("hi".getBytes());
    }
    return f;
  }

  @Test public void unzipRefusesZipSlip() throws Exception {
    File out = new File(tmp.getRoot(), "out");
    ViewAlphaCompat.unzip(zip("d/a.txt"), out);
    assertEquals("hi", new String(Files.readAllBytes(new File(out, "d/a.txt").toPath())));
    // An entry inside the output folder is extracted. One whose ../ path would land outside it
    // throws SecurityException, and nothing is written there.
    assertThrows(SecurityException.class, () -> ViewAlphaCompat.unzip(zip("../out2/b"), out));
    assertFalse(new File(tmp.getRoot(), "out2/b").exists());
  }

  @Test public void suppressedExceptions() {
    SuppressedExceptionsStrategy s = new SuppressedExceptionsStrategy();
    Throwable t = new Throwable(), a = new Throwable(), b = new Throwable();
    s.addSuppressed(t, a);
    s.addSuppressed(t, b);
    // Each suppressed throwable is kept, in order, in a list under a weak identity key for t.
    assertEquals(List.of(a, b), s.weakMap.map.get(new WeakIdentityKey(t, null)));
    // A throwable cannot suppress itself.
    assertThrows(IllegalArgumentException.class, () -> s.addSuppressed(t, t));
  }

  @Test public void stateListenerDefault() {
    StateEvent[] got = new StateEvent[1];
    StateListener l = new StateListener() {
      public void onStop() {}
      public void onFinish(StateEvent e) {}
      public void onError(StateEvent e) {}
      public void onCancel() {}
      public void onEvent(StateEvent e) { got[0] = e; }
    };
    StateEvent e = new StateEvent();
    // The listener's default onStateEvent hands the event to onEvent.
    l.onStateEvent(e);
    assertSame(e, got[0]);
  }

  @Test public void rtlText() {
    BeepPlayer h = new BeepPlayer(new DirectionAlgorithm(), false);
    // In these cases the first strong character decides. The digit and space are neutral, so a
    // Hebrew letter first gives right-to-left, b first does not, and digits alone do not.
    assertTrue(h.isRtlText("1 \u05d0b", 4));
    assertFalse(h.isRtlText("1 b\u05d0", 4));
    assertFalse(h.isRtlText("12", 2));
    // The instance built from null and true reports right-to-left even for plain a, and a length
    // beyond the text throws IllegalArgumentException.
    assertTrue(new BeepPlayer((Object) null, true).isRtlText("a", 1));
    assertThrows(IllegalArgumentException.class, () -> h.isRtlText("a", 2));
  }
}
