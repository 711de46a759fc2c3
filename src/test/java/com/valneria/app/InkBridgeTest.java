/*
 * Drives the AlmasaInk bridge of a freshly launched MainActivity and checks the JSON detail of
 * each 'almasa-ink' event it sends back. Every call passes an id that its reply echoes. The
 * expected results are success for prepared models and recognized strokes, and an error code for
 * bad strokes, an unknown language or a missing model.
 */
package com.valneria.app;

import static com.valneria.app.Host.bridge;
import static com.valneria.app.Host.detail;
import static com.valneria.app.Host.start;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InkBridgeTest {

  private Activity activity;
  private InkBridge ink;

  @Before
  public void startApp() {
    activity = start(null).get();
    ink = bridge(activity, "AlmasaInk");
  }

  /** The 'almasa-ink' event the page was sent last, once the answers on the main thread ran. */
  private String event() {
    shadowOf(Looper.getMainLooper()).idle();
    return detail(activity, "almasa-ink");
  }

  @Test
  public void preparedModelReadsTheStrokes() {
    ink.prepare("de", "a1");
    assertEquals("{\"id\":\"a1\",\"ok\":true,\"state\":\"downloaded\"}", event());
    ink.prepare("de-AT", "a2");
    assertEquals("{\"id\":\"a2\",\"ok\":true,\"state\":\"ready\"}", event());
    // Strokes are arrays of [x, y] points. The de-AT model was prepared just before, and the
    // expected candidate for these three strokes is "1-0".
    ink.recognize("[[[5,0],[5,40]], [[0,20],[30,20]], [[0,0],[20,0],[20,20],[0,20],[1,1]]]",
        300, 200, "de", "a3");
    assertEquals("{\"id\":\"a3\",\"ok\":true,\"candidates\":[\"1-0\"]}", event());
  }

  @Test
  public void errorsReachThePage() {
    // [[0,0]] lacks the stroke nesting of the arrays above, and the expected error is "strokes".
    ink.recognize("[[0,0]]", 300, 200, "es", "b1");
    assertEquals("{\"id\":\"b1\",\"ok\":false,\"error\":\"strokes\"}", event());
    ink.prepare("tlh", "b2");
    assertEquals("{\"id\":\"b2\",\"ok\":false,\"error\":\"language\"}", event());
    // Well-formed strokes for "es", a model never prepared in this test, give the error "model".
    ink.recognize("[[[5,0],[5,40]]]", 300, 200, "es", "b3");
    assertEquals("{\"id\":\"b3\",\"ok\":false,\"error\":\"model\"}", event());
  }
}
