/*
 * Drives the AlmasaPhoto bridge. save(id) asks the page for the data URL held under
 * window.almasaPhotos[id]; the test then answers that script's callback and waits for the
 * 'almasa-photo' event. It checks that a PNG is stored through MediaStore under Pictures/Almasa.
 * It checks refusals for invalid data, a save while another is pending, a foreign page and a
 * malformed id. On API 28 it checks the storage prompt and the files written to the public
 * Pictures directory.
 */
package com.valneria.app;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.valneria.app.Host.bridge;
import static com.valneria.app.Host.detail;
import static com.valneria.app.Host.page;
import static com.valneria.app.Host.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PhotoBridgeTest {

  /**
   * Accepted file names: the prefix, eight digits, a dash, six digits, then .png.
   */
  private static final String NAME = "lamaa-\\d{8}-\\d{6}\\.png";

  private Activity activity;
  private ShadowWebView page;
  private PhotoBridge photos;

  @Before
  public void startApp() {
    activity = start(null).get();
    page = page(activity);
    photos = bridge(activity, "AlmasaPhoto");
  }

  private static byte[] image(Bitmap.CompressFormat format) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A blank 4 by 3 bitmap compressed at quality 100 gives small, real image bytes in either
    // format.
    Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(format, 100, out);
    return out.toByteArray();
  }

  private static String dataUrl(String mime, byte[] bytes) {
    // quote wraps the data URL as a JSON string, the form the script callback receives; flag 0 is
    // Base64.DEFAULT.
    return JSONObject.quote("data:" + mime + ";base64," + Base64.encodeToString(bytes, 0));
  }

  /** Asks to save id, answers for the page with the value it holds, and waits for the reply. */
  private String save(String id, String held) throws InterruptedException {
    photos.save(id);
    // The bridge reads the page's value by evaluating this script, which yields null when the map
    // or the entry is missing.
    assertEquals("(window.almasaPhotos||{})['" + id + "']||null", page.getLastEvaluatedJavascript());
    // held is fed to the script's callback as the page's answer.
    return reply(() -> page.getLastEvaluatedJavascriptCallback().onReceiveValue(held));
  }

  /** The 'almasa-photo' event that follows act, or null when a permission prompt opens. */
  private String reply(Runnable act) throws InterruptedException {
    // A newly evaluated script or a new permission request after act shows that the bridge
    // reacted.
    String before = page.getLastEvaluatedJavascript();
    Object prompt = shadowOf(activity).getLastRequestedPermission();
    act.run();
    // Polls up to 500 times at 10 ms, about five seconds, draining the main looper each time so
    // posted replies run. A new permission request ends the wait with null.
    for (int i = 0; i < 500 && before.equals(page.getLastEvaluatedJavascript()); i++) {
      if (shadowOf(activity).getLastRequestedPermission() != prompt) return null;
      Thread.sleep(10);   // saving runs on a thread of its own
      shadowOf(Looper.getMainLooper()).idle();
    }
    return detail(activity, "almasa-photo");
  }

  @Test
  public void aPngIsStoredInPicturesAlmasa() throws Exception {
    byte[] png = image(Bitmap.CompressFormat.PNG);
    assertEquals("{\"id\":\"p1\",\"ok\":true}", save("p1", dataUrl("image/png", png)));

    ShadowContentResolver media = shadowOf(activity.getContentResolver());
    ContentValues row = media.getInsertStatements().get(0).getContentValues();
    assertTrue(row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches(NAME));
    assertEquals("Pictures/Almasa", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    Uri stored = media.getUpdateStatements().get(0).getUri();
    try (InputStream in = activity.getContentResolver().openInputStream(stored)) {
      assertArrayEquals(png, in.readAllBytes());
    }
  }

  @Test
  public void wrongPicturesPagesAndIdsAreRefused() throws Exception {
    // "null" is what the callback gets when the page holds nothing; JPEG bytes labelled image/png
    // are refused as invalid too.
    assertEquals("{\"id\":\"p2\",\"ok\":false,\"error\":\"invalid\"}", save("p2", "null"));
    assertEquals("{\"id\":\"p3\",\"ok\":false,\"error\":\"invalid\"}",
        save("p3", dataUrl("image/png", image(Bitmap.CompressFormat.JPEG))));

    // p4's script is never answered, so p5 finds a save pending and is refused with "busy".
    assertEquals("{\"id\":\"p5\",\"ok\":false,\"error\":\"busy\"}", reply(() -> {
      photos.save("p4");
      photos.save("p5");   // p4 still waits for the page
    }));

    Host.web(activity).loadUrl("https://other.example/");
    // From a foreign page the save answers "failed".
    assertEquals("{\"id\":\"p6\",\"ok\":false,\"error\":\"failed\"}",
        reply(() -> photos.save("p6")));

    // An id the bridge doesn't accept evaluates no script and sends no event, so the last script
    // is unchanged.
    String last = page.getLastEvaluatedJavascript();
    photos.save("not-an-id");
    assertEquals(last, page.getLastEvaluatedJavascript());
  }

  @Test
  public void beforeAndroid10TheStoragePromptComesFirst() throws Exception {
    // SDK_INT 28 is below Android 10 (API 29), so the path that needs WRITE_EXTERNAL_STORAGE is
    // taken.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    String png = dataUrl("image/png", image(Bitmap.CompressFormat.PNG));
    // The first save opens the storage prompt, so no event comes yet; the reply follows the
    // answer.
    assertNull(save("q1", png));
    assertEquals("{\"id\":\"q1\",\"ok\":false,\"error\":\"denied\"}",
        answer(PackageManager.PERMISSION_DENIED));

    Thread.sleep(1000 - System.currentTimeMillis() % 1000);   // q2 and q3 within one second
    assertNull(save("q2", png));
    assertEquals("{\"id\":\"q2\",\"ok\":true}", answer(PackageManager.PERMISSION_GRANTED));
    // The permission is now held, so q3 is saved without a prompt.
    assertEquals("{\"id\":\"q3\",\"ok\":true}", save("q3", png));
    File[] saved = new File(Environment.getExternalStoragePublicDirectory(
        Environment.DIRECTORY_PICTURES), "Almasa").listFiles();
    assertEquals(2, saved.length);   // q3 takes a name of its own instead of overwriting q2
    for (File photo : saved) {
      assertTrue(photo.getName().matches("lamaa-\\d{8}-\\d{6}(-1)?\\.png"));
      assertArrayEquals(image(Bitmap.CompressFormat.PNG), Files.readAllBytes(photo.toPath()));
    }
  }

  /**
   * Answers the WRITE_EXTERNAL_STORAGE prompt with result and waits for the event that follows.
   */
  private String answer(int result) throws InterruptedException {
    return reply(() -> Host.answer(activity, new String[] { WRITE_EXTERNAL_STORAGE }, result));
  }
}
