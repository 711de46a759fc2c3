/*
 * Launches MainActivity with different intents and devices, and checks what it loads and how it
 * presents itself. A VIEW url is loaded only for an https school host, otherwise START. The user
 * agent gains an app suffix, plus a TV marker when the leanback feature is present. On a TV the
 * window is also fullscreen and the photo bridge reports itself unavailable.
 */
package com.valneria.app;

import static com.valneria.app.Host.START;
import static com.valneria.app.Host.bridge;
import static com.valneria.app.Host.page;
import static com.valneria.app.Host.start;
import static com.valneria.app.Host.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

  /**
   * Starts a fresh activity for url, launcher when null, and returns the url its WebView loaded.
   */
  private static String loaded(String url) {
    return page(start(url).get()).getLastLoadedUrl();
  }

  @Test
  public void loadsStartUrlOrASchoolDeepLink() {
    assertEquals(START, loaded(null));
    assertEquals("https://lessons.almasa.example/week/3",
        loaded("https://lessons.almasa.example/week/3"));
    // A look-alike host and plain http on a release build fall back.
    assertEquals(START, loaded("https://notalmasa.example/"));
    assertEquals(START, loaded("http://almasa.example/"));

    Activity phone = start(null).get();
    assertTrue(web(phone).getSettings().getUserAgentString().endsWith(" AlmasaApp/1.0"));
    assertFalse(isFullscreen(phone));
  }

  @Test
  public void aTvIsFullscreenAndSaysSo() {
    // The feature is set before start so the new activity sees a TV.
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
        .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    Activity tv = start(null).get();
    assertTrue(web(tv).getSettings().getUserAgentString().endsWith(" AlmasaApp/1.0 AlmasaTV"));
    assertTrue(isFullscreen(tv));
    assertFalse(((PhotoBridge) bridge(tv, "AlmasaPhoto")).available());
  }

  /**
   * True when FLAG_FULLSCREEN is among the window's layout flags.
   */
  private static boolean isFullscreen(Activity activity) {
    return (activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
  }
}
