/*
 * Launches MainActivity through Host before each test and drives what it registered on its
 * WebView, the way the OS and the page would. That covers the WebViewClient, the WebChromeClient,
 * and the AlmasaApp and AlmasaSpeech bridges. The tests cover deep links, foreign schemes and
 * downloads handed to the OS, and the offline page. They also cover printing, text to speech,
 * speech recognition, file picking, camera and microphone requests, the back button and the
 * lifecycle. Permission prompts are answered through Host.answer, and shadows for PrintManager and
 * FileChooserParams are installed per test with @Config.
 */
package com.valneria.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE;
import static android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE;
import static com.valneria.app.Host.START;
import static com.valneria.app.Host.answer;
import static com.valneria.app.Host.bridge;
import static com.valneria.app.Host.page;
import static com.valneria.app.Host.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.Ink;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * Set afresh by startApp for every test; page is the shadow of web, through which tests read
   * what the activity loaded and evaluated.
   */
  private ActivityController<MainActivity> app;
  private MainActivity activity;
  private WebView web;
  private ShadowWebView page;

  @Before
  public void startApp() {
    app = start(null);
    activity = app.get();
    web = Host.web(activity);
    page = page(activity);
  }

  @Test
  public void deepLinkWhileRunning() {
    // A VIEW intent for the app's own host, arriving while the activity runs, is loaded in the
    // existing WebView.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://almasa.example/news")));
    assertEquals("https://almasa.example/news", page.getLastLoadedUrl());
    // The link to a foreign host loads nothing, so the last loaded url is still the one from the
    // first intent.
    app.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/")));
    assertEquals("https://almasa.example/news", page.getLastLoadedUrl());
  }

  @Test
  public void otherSchemesAndDownloadsGoToTheOs() {
    WebViewClient client = page.getWebViewClient();
    // Main-frame https navigation to another host stays in the WebView: false is returned and no
    // activity is started.
    assertFalse(client.shouldOverrideUrlLoading(web, request("https://other.example/", true)));
    assertNull(shadowOf(activity).getNextStartedActivity());
    // A mailto link is taken by the client, which returns true and starts a VIEW activity for it.
    assertTrue(client.shouldOverrideUrlLoading(web, request("mailto:office@almasa.example", true)));
    assertViewed("mailto:office@almasa.example");
    // A download is also handed to the OS as a VIEW of its url; only the url is checked, not the
    // other arguments.
    page.getDownloadListener().onDownloadStart(
        "https://almasa.example/plan.pdf", "", "attachment", "application/pdf", 10);
    assertViewed("https://almasa.example/plan.pdf");
  }

  /**
   * Takes the next started activity from the shadow's queue, so each call consumes one intent; it
   * fails with a NullPointerException if nothing was started.
   */
  private void assertViewed(String url) {
    Intent view = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(Uri.parse(url), view.getData());
  }

  @Test
  public void aFailedMainFrameShowsTheOfflinePage() {
    WebViewClient client = page.getWebViewClient();
    // An error on a sub-resource leaves the page alone, so nothing is loaded as data; only the
    // main-frame error below brings up the offline page.
    client.onReceivedError(web, request("https://almasa.example/logo.png", false), null);
    assertNull(page.getLastLoadDataWithBaseURL());
    client.onReceivedError(web, request(START, true), null);
    // The offline page is loaded as data with a base URL, and it must carry the localized title,
    // the body and a retry link back to START.
    String html = page.getLastLoadDataWithBaseURL().data;
    assertTrue(html.contains("<h1>" + activity.getString(R.string.offline_title) + "</h1>"));
    assertTrue(html.contains(activity.getString(R.string.offline_body)));
    assertTrue(html.contains("<a id='retry' href='" + START + "'>"
        + activity.getString(R.string.offline_retry) + "</a>"));
  }

  @Test
  @Config(shadows = Printer.class)
  public void printOnSchoolPagesOpensTheAndroidDialog() {
    WebViewClient client = page.getWebViewClient();
    // On a foreign url nothing is evaluated; on START the page's window.print is replaced by a
    // call into the AlmasaApp bridge.
    client.onPageFinished(web, "https://other.example/");
    assertNull(page.getLastEvaluatedJavascript());
    client.onPageFinished(web, START);
    assertEquals("window.print = function () { AlmasaApp.print(); };",
        page.getLastEvaluatedJavascript());

    // job is static and outlives a single test, so it is cleared before the bridge's print is
    // called.
    Printer.job = null;
    ((MainActivity.Bridge) bridge(activity, "AlmasaApp")).print();
    // The print job is expected to be named after the app_name string.
    assertEquals(activity.getString(R.string.app_name), Printer.job);
  }

  /** Robolectric has no print service: this stands in for it and notes the job's name. */
  @Implements(PrintManager.class)
  public static class Printer {
    /**
     * Name passed to the last print call; the shadow returns null in place of a PrintJob.
     */
    static String job;

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes a) {
      job = name;
      return null;
    }
  }

  @Test
  public void speechIsQueuedUntilTheEngineIsReady() {
    MainActivity.Speech speech = bridge(activity, "AlmasaSpeech");
    ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Before the engine calls onInit, voice reports -1 and speak holds the text back instead of
    // speaking it.
    assertEquals(-1, speech.voice("ar"));
    speech.speak("marhaba", "ar");
    assertNull(tts.getLastSpokenText());

    // Arabic is made available before onInit runs, so on SUCCESS the queued text is spoken and the
    // language is set to ar.
    ShadowTextToSpeech.addLanguageAvailability(new Locale("ar"));
    tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals("marhaba", tts.getLastSpokenText());
    assertEquals("ar", tts.getCurrentLanguage().getLanguage());
    // With the engine ready, ar-EG is expected to give 1, since Arabic was made available, and fr
    // 0.
    assertEquals(1, speech.voice("ar-EG"));
    assertEquals(0, speech.voice("fr"));
    // No recognition service is registered in this test, and stt is expected to be false.
    assertEquals("{\"tts\":true,\"stt\":false}", speech.available());
    speech.stop();
    assertTrue(tts.isStopped());
  }

  @Test
  public void listeningAsksForTheMicThenSendsTranscripts() {
    // Without a registered recognition service, listen answers "unavailable", as the next test
    // shows.
    recognitionService();
    MainActivity.Speech speech = bridge(activity, "AlmasaSpeech");
    speech.listen("ar");
    // listen first asks the OS for RECORD_AUDIO; only after the grant is a recognizer started,
    // with the requested language in its LANGUAGE extra.
    answer(activity, new String[] { RECORD_AUDIO }, PERMISSION_GRANTED);
    ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    assertEquals("ar", recognizer.getLastRecognizerIntent().getStringExtra("android.speech.extra.LANGUAGE"));

    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
        new ArrayList<>(Arrays.asList("salam", "salaam")));
    // Results reach the page as an 'almasa-speech' event whose transcripts keep the recognizer's
    // order.
    recognizer.triggerOnResults(results);
    assertEquals("window.dispatchEvent(new CustomEvent('almasa-speech',{detail:"
        + "{\"ok\":true,\"transcripts\":[\"salam\",\"salaam\"]}}))", page.getLastEvaluatedJavascript());
    // On an error the transcripts are empty and error carries the numeric code as a string;
    // ERROR_NO_MATCH is 7.
    recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertTrue(page.getLastEvaluatedJavascript().contains("{\"ok\":false,\"transcripts\":[],\"error\":\"7\"}"));
  }

  @Test
  public void listeningWithoutMicServiceOrSchoolPageAnswersNothingOrAnError() {
    MainActivity.Speech speech = bridge(activity, "AlmasaSpeech");
    speech.listen("en");
    // A refused prompt answers the page with the error "denied".
    answer(activity, new String[] { RECORD_AUDIO }, PERMISSION_DENIED);
    assertTrue(page.getLastEvaluatedJavascript().contains("\"error\":\"denied\""));

    speech.listen("en");   // granted now, but no recognition service on this device
    answer(activity, new String[] { RECORD_AUDIO }, PERMISSION_GRANTED);
    assertTrue(page.getLastEvaluatedJavascript().contains("\"error\":\"unavailable\""));

    // After navigating to a foreign host, listen creates no recognizer, even though a service now
    // exists.
    web.loadUrl("https://other.example/");
    recognitionService();
    speech.listen("en");
    assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  /**
   * Registers a service that answers the RecognitionService intent; the tests call it to make
   * speech recognition available. The package and class names are arbitrary.
   */
  private void recognitionService() {
    ComponentName service = new ComponentName("org.example.speech", "org.example.speech.Service");
    shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(activity.getPackageManager()).addIntentFilterForService(
        service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
  }

  @Test
  @Config(shadows = FileResults.class)
  public void pickedFilesReachThePage() {
    WebChromeClient chrome = page.getWebChromeClient();
    List<Uri[]> first = new ArrayList<>(), second = new ArrayList<>();
    // Each callback collects what it is handed into its own list, so first and second record what
    // each chooser received.
    assertTrue(chrome.onShowFileChooser(web, first::add, new Picker()));
    assertTrue(chrome.onShowFileChooser(web, second::add, new Picker()));
    assertEquals(Collections.singletonList(null), first);   // the first chooser is cancelled

    // Only the second chooser's picker is still waiting. Its result goes through
    // FileResults.parseResult to the second callback.
    Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
    Uri photo = Uri.parse("content://media/external/images/media/7");
    shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(photo));
    assertArrayEquals(new Uri[] { photo }, second.get(0));
  }

  /** Robolectric has no WebView provider to read a picker's result: this reads its one Uri. */
  @Implements(WebChromeClient.FileChooserParams.class)
  public static class FileResults {
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
      // Null for a result that isn't OK or carries no Uri, else an array of that single Uri.
      return resultCode == Activity.RESULT_OK && data.getData() != null
          ? new Uri[] { data.getData() } : null;
    }
  }

  /**
   * Chooser parameters for a single image; createIntent gives the GET_CONTENT intent that the
   * activity is expected to start.
   */
  private static class Picker extends WebChromeClient.FileChooserParams {
    @Override public int getMode() { return MODE_OPEN; }
    @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
    @Override public boolean isCaptureEnabled() { return false; }
    @Override public CharSequence getTitle() { return null; }
    @Override public String getFilenameHint() { return null; }
    @Override public Intent createIntent() {
      return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }
  }

  @Test
  public void mediaFollowsTheOsAnswerForSchoolOriginsOnly() {
    WebChromeClient chrome = page.getWebChromeClient();
    // A request from a foreign origin is denied without any OS prompt.
    Media foreign = new Media("https://other.example/", RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(foreign);
    assertTrue(foreign.denied);

    // Video and audio capture map to CAMERA and RECORD_AUDIO, asked in one prompt in that order.
    // Host.answer grants only the first, so only video capture reaches grant.
    Media both = new Media(START, RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(both);
    answer(activity, new String[] { CAMERA, RECORD_AUDIO }, PERMISSION_GRANTED);   // camera only
    assertArrayEquals(new String[] { RESOURCE_VIDEO_CAPTURE }, both.granted);

    // CAMERA is now held, so the request is granted without another prompt.
    Media camera = new Media(START, RESOURCE_VIDEO_CAPTURE);
    chrome.onPermissionRequest(camera);
    assertArrayEquals(new String[] { RESOURCE_VIDEO_CAPTURE }, camera.granted);

    // The microphone was refused before, so a new prompt opens; refusing it again denies the whole
    // request.
    Media mic = new Media(START, RESOURCE_AUDIO_CAPTURE);
    chrome.onPermissionRequest(mic);
    answer(activity, new String[] { RECORD_AUDIO }, PERMISSION_DENIED);
    assertTrue(mic.denied);
  }

  /**
   * Records how the chrome client answered: granted holds what was passed to grant, and denied is
   * set by deny. Both stay unset until the client answers.
   */
  private static class Media extends PermissionRequest {
    final String origin;
    final String[] resources;
    String[] granted;
    boolean denied;

    Media(String origin, String... resources) {
      this.origin = origin;
      this.resources = resources;
    }

    @Override public Uri getOrigin() { return Uri.parse(origin); }
    @Override public String[] getResources() { return resources; }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test
  public void backLeavesFullscreenThenHistoryThenTheApp() {
    WebChromeClient chrome = page.getWebChromeClient();
    View video = new View(activity);
    // hidden[i] turns true when the callback of the i-th custom view is invoked.
    boolean[] hidden = new boolean[2];
    chrome.onShowCustomView(video, () -> hidden[0] = true);
    chrome.onShowCustomView(new View(activity), () -> hidden[1] = true);
    assertTrue(hidden[1]);   // a second one is refused
    // The fullscreen view is added to the WebView's own parent, and the WebView is hidden.
    assertSame(web.getParent(), video.getParent());
    assertEquals(View.GONE, web.getVisibility());

    // Two history entries let the WebView go back, so that step is reachable after fullscreen
    // ends.
    page.pushEntryToHistory(START);
    page.pushEntryToHistory("https://almasa.example/lessons");
    // The first press only leaves fullscreen: the callback runs, the view is removed and the
    // WebView is shown again, with no step back in history.
    activity.onBackPressed();
    assertTrue(hidden[0]);
    assertNull(video.getParent());
    assertEquals(View.VISIBLE, web.getVisibility());
    assertEquals(0, page.getGoBackInvocations());

    activity.onBackPressed();
    assertEquals(1, page.getGoBackInvocations());
    assertFalse(activity.isFinishing());
    // After one goBack a single entry is left, so the third press finishes the activity.
    activity.onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void stateIsKeptAndEverythingReleased() throws Exception {
    // The engine created at launch is captured before teardown, so its shutdown can be checked
    // afterwards.
    TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
    app.pause();
    assertTrue(page.wasOnPauseCalled());
    app.resume();
    assertTrue(page.wasOnResumeCalled());
    Bundle state = new Bundle();
    app.saveInstanceState(state);
    // An activity rebuilt from the saved bundle is expected to call loadUrl not at all.
    Activity restored = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    assertNull(page(restored).getLastLoadedUrl());

    // The permission and service are set up directly, so listen creates a recognizer without a
    // prompt.
    shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
    recognitionService();
    ((MainActivity.Speech) bridge(activity, "AlmasaSpeech")).listen("en");
    SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
    InkBridge ink = bridge(activity, "AlmasaInk");
    // Even with no strokes, recognizing for fr is expected to keep a recognizer under the key fr
    // in the bridge's private recognizers map, read here by reflection.
    ink.recognize("[]", 300, 200, "fr", "1");
    Field field = InkBridge.class.getDeclaredField("recognizers");
    field.setAccessible(true);
    Map<?, ?> pens = (Map<?, ?>) field.get(ink);
    DigitalInkRecognizer pen = (DigitalInkRecognizer) pens.get("fr");

    // Teardown must shut down the engine, destroy the speech recognizer, empty the map and destroy
    // the WebView. It must also close the fr recognizer, so a later recognize fails with
    // IllegalStateException.
    app.pause().stop().destroy();
    assertTrue(shadowOf(tts).isShutdown());
    assertTrue(shadowOf(recognizer).isDestroyed());
    assertTrue(pens.isEmpty());
    assertTrue(pen.recognize(Ink.builder().build(), null).getException()
        instanceof IllegalStateException);
    assertTrue(page.wasDestroyCalled());
  }

  /**
   * Only the url and the main-frame flag vary between callers; the other members return fixed
   * values.
   */
  private static WebResourceRequest request(String url, boolean mainFrame) {
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return Uri.parse(url); }
      @Override public boolean isForMainFrame() { return mainFrame; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return true; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
