package com.valneria.app;

import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as the OS does, and reaches what it registered on its WebView. */
final class Host {

  static final String START = "https://almasa.example/";

  /** The launcher intent for a null url, else a VIEW intent for it. */
  static ActivityController<MainActivity> start(String url) {
    Intent intent = url == null
        ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    return Robolectric.buildActivity(MainActivity.class, intent).setup();
  }

  static WebView web(Activity activity) {
    ViewGroup content = activity.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  static ShadowWebView page(Activity activity) {
    return shadowOf(web(activity));
  }

  /**
   * Checks that the OS was asked for these permissions, and answers as the user would: the
   * first as given, the others refused.
   */
  static void answer(Activity activity, String[] asked, int result) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(asked, request.requestedPermissions);
    int[] results = new int[asked.length];
    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
    results[0] = result;
    for (int i = 0; i < asked.length; i++) {
      if (results[i] == PackageManager.PERMISSION_GRANTED) {
        shadowOf(activity.getApplication()).grantPermissions(asked[i]);
      } else {
        shadowOf(activity.getApplication()).denyPermissions(asked[i]);
      }
    }
    Intent answer = new Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
    shadowOf(activity).internalCallDispatchActivityResult(
        "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
  }

  /** The detail of the last event of this name that the page was sent. */
  static String detail(Activity activity, String event) {
    return page(activity).getLastEvaluatedJavascript()
        .replace("window.dispatchEvent(new CustomEvent('" + event + "',{detail:", "")
        .replace("}))", "");
  }

  @SuppressWarnings("unchecked")
  static <T> T bridge(Activity activity, String name) {
    return (T) page(activity).getJavascriptInterface(name);
  }
}
