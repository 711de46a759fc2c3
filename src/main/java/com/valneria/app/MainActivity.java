/*
 * Hosts the school's site in a full-window WebView and supplies native services that the page
 * reaches through four JavaScript objects: printing, speech output and recognition, handwriting,
 * and photos. Work that needs a runtime permission parks its state in a pending field, asks the
 * OS, and resumes in onRequestPermissionsResult by request code. ours decides which URLs count as
 * the school's, and only those get deep links, media grants, the print hook, the microphone and
 * transcripts. Lifecycle callbacks forward pause, resume, state saving and teardown to the WebView
 * and the native engines.
 */
package com.valneria.app;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.UiModeManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * The school's Android app is this website, with a native layer where the
 * web cannot reach the hardware: runtime permissions are decided here on
 * the device, and only then does the page's own getUserMedia find an
 * answer. http and https links stay in the WebView; any other scheme is
 * handed to the OS.
 */
public class MainActivity extends Activity {

  /**
   * Matched in onActivityResult to recognise the file picker's answer.
   */
  private static final int PICK_FILES = 1;
  // Request codes for the runtime permission prompts.
  private static final int ASK_MEDIA = 2;
  private static final int ASK_MIC = 3;
  /**
   * Shared with PhotoBridge so that the storage prompt it starts is routed back to it. It has to
   * stay distinct from ASK_MEDIA and ASK_MIC, or one answer would run two handlers.
   */
  private static final int ASK_STORAGE = PhotoBridge.ASK_STORAGE;

  private WebView web;
  private FrameLayout root;
  private Chrome chrome;
  private InkBridge ink;
  private PhotoBridge photos;
  private SpeechRecognizer recognizer;
  private TextToSpeech tts;
  /**
   * The WebView expects every chooser callback to be answered, so a callback that is replaced or
   * fails is answered with null.
   */
  private ValueCallback<Uri[]> pendingFiles;
  /**
   * At most one media request waits on the OS prompt; an older one is denied when a new one
   * arrives.
   */
  private PermissionRequest pendingMedia;
  /**
   * Language of a listen call waiting for the microphone prompt, or null when there is none.
   */
  private String pendingListen;
  private String[] pendingSpeak; // [text, lang] waiting for the engine
  /**
   * ttsReady turns true only after the engine reports SUCCESS. tv and debuggable are fixed in
   * onCreate and feed ours, the user agent and PhotoBridge.
   */
  private boolean ttsReady, tv, debuggable;

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    tv = isTv();
    // Set before anything calls ours, because ours accepts http only when this is true.
    debuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    if (tv) {
      // On a TV the app runs fullscreen.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    root = new FrameLayout(this);
    root.setBackgroundColor(getResources().getColor(R.color.page));
    web = new WebView(this);
    root.addView(web, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    setContentView(root);

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    // Lets lesson audio and video start without a tap.
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setAllowFileAccess(false);          // no file:// access
    s.setAllowContentAccess(true);
    // Appends AlmasaApp/ plus the versionName, and AlmasaTV on a TV, giving the site a marker it
    // can detect; version 2.3 on a TV yields "... AlmasaApp/2.3 AlmasaTV".
    s.setUserAgentString(s.getUserAgentString()
        + " AlmasaApp/" + version() + (tv ? " AlmasaTV" : ""));

    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    cookies.setAcceptThirdPartyCookies(web, true);

    // These names are the globals the page sees. The window.print override in Client calls
    // AlmasaApp by this name.
    web.addJavascriptInterface(new Bridge(), "AlmasaApp");
    web.addJavascriptInterface(new Speech(), "AlmasaSpeech");
    ink = new InkBridge(this, web);
    web.addJavascriptInterface(ink, "AlmasaInk");
    // Hands PhotoBridge the same origin test that is used here.
    photos = new PhotoBridge(this, web, tv, this::ours);
    web.addJavascriptInterface(photos, "AlmasaPhoto");
    // Only a debug build allows WebView debugging.
    if (debuggable) WebView.setWebContentsDebuggingEnabled(true);

    // Speech queued before the engine is ready is spoken once it is.
    tts = new TextToSpeech(this, status -> runOnUiThread(() -> {
      // The init callback is moved to the UI thread so that ttsReady and pendingSpeak are only
      // written there, as in Speech.speak.
      ttsReady = status == TextToSpeech.SUCCESS;
      // Only the latest queued request survives, because speak overwrites pendingSpeak.
      if (ttsReady && pendingSpeak != null) {
        String[] p = pendingSpeak;
        pendingSpeak = null;
        speakNow(p[0], p[1]);
      }
    }));

    web.setWebViewClient(new Client());
    web.setWebChromeClient(chrome = new Chrome());
    // Downloads never load in the WebView; the URL goes to whichever app handles it, and nothing
    // happens if none does.
    web.setDownloadListener((url, ua, disposition, mime, length) ->
        openOutside(Uri.parse(url)));
    web.setFocusable(true);
    web.setFocusableInTouchMode(true);
    web.requestFocus();

    // After a recreation the saved history is restored instead of reloading, and the intent's link
    // is not consulted.
    if (saved != null) web.restoreState(saved);
    else web.loadUrl(startUrl(getIntent()));
  }

  private boolean isTv() {
    // A TV either reports the television UI mode or declares the leanback feature.
    UiModeManager um = (UiModeManager) getSystemService(UI_MODE_SERVICE);
    // A missing UiModeManager falls through to the feature check alone.
    return (um != null && um.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
        || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
  }

  private String version() {
    // Falls back to "1" so the user agent always carries a version.
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (PackageManager.NameNotFoundException e) { return "1"; }
  }

  private String startUrl(Intent intent) {
    Uri data = intent != null ? intent.getData() : null;
    // A deep link is followed only when ours accepts it; anything else opens the configured start
    // page.
    if (data != null && ours(data)) return data.toString();
    return getString(R.string.start_url);
  }

  private boolean ours(Uri uri) {
    // The local root shadows the layout field. The host must equal the configured host H or end in
    // "." + H, so x.H passes and xH fails.
    String host = uri.getHost(), root = getString(R.string.host);
    return ("https".equals(uri.getScheme())
            // plain http is accepted on debuggable builds only
            || (debuggable && "http".equals(uri.getScheme())))
        && host != null
        && (host.equals(root) || host.endsWith("." + root));
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only links that pass ours replace the current page; other intents leave it as it is.
    if (intent.getData() != null && ours(intent.getData()))
      web.loadUrl(intent.getData().toString());
  }

  private void openOutside(Uri uri) {
    // A missing handler is swallowed, so an unknown scheme does nothing instead of crashing.
    try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); }
    catch (ActivityNotFoundException ignored) {}
  }

  // http and https stay in the WebView; any other scheme goes to the OS.
  private boolean leave(Uri uri) {
    String scheme = uri.getScheme();
    // Returning false lets the WebView load the URL itself.
    if ("http".equals(scheme) || "https".equals(scheme)) return false;
    openOutside(uri);
    return true;
  }

  // Branded failure screen with a focused retry link back to the start page.
  private void offline() {
    // Every resource string is HTML-escaped, and dir comes from resources so the page follows the
    // language's direction.
    String html = "<!doctype html><html dir='" + getString(R.string.dir) + "'><head>"
        + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
        + "<style>body{margin:0;min-height:100vh;display:grid;place-items:center;"
        + "font-family:sans-serif;background:#f6f8ff;color:#14225a;text-align:center}"
        + "a{display:inline-block;margin-top:16px;padding:14px 28px;border-radius:999px;"
        + "background:#2a4bd7;color:#fff;font-weight:bold;text-decoration:none}"
        + "a:focus{outline:4px solid #f7b32b;outline-offset:3px}</style></head><body><main>"
        + "<h1>" + TextUtils.htmlEncode(getString(R.string.offline_title)) + "</h1><p>"
        + TextUtils.htmlEncode(getString(R.string.offline_body)) + "</p>"
        + "<a id='retry' href='" + TextUtils.htmlEncode(getString(R.string.start_url)) + "'>"
        + TextUtils.htmlEncode(getString(R.string.offline_retry)) + "</a>"
        + "</main><script>document.getElementById('retry').focus()</script></body></html>";
    // The base URL is null, so while this page is shown onOurPage is false and no speech is
    // started or delivered.
    web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
  }

  // ── Lesson speech on the device ──

  private void speakNow(String text, String lang) {
    // A null or empty language falls back to en-GB.
    Locale locale = Locale.forLanguageTag(lang == null || lang.isEmpty() ? "en-GB" : lang);
    // A negative code means the locale is unsupported; "ar-EG" would then retry as plain "ar".
    if (tts.setLanguage(locale) < 0)
      tts.setLanguage(new Locale(locale.getLanguage())); // base locale, region-free
    tts.setSpeechRate(0.9f);
    // QUEUE_FLUSH cuts off any speech still playing.
    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "almasa");
  }

  // Results reach the page as an 'almasa-speech' event.
  private void startListening(String lang) {
    // The package's own Manifest class would take the simple name, hence the fully qualified
    // android.Manifest here and below.
    if (checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      // onRequestPermissionsResult calls back in with this language once the prompt is answered.
      pendingListen = lang;
      requestPermissions(new String[] { android.Manifest.permission.RECORD_AUDIO }, ASK_MIC);
      return;
    }
    if (!SpeechRecognizer.isRecognitionAvailable(this)) {
      deliver(false, null, "unavailable");
      return;
    }
    // Created once and reused; the listener forwards only final results and errors.
    if (recognizer == null) {
      recognizer = SpeechRecognizer.createSpeechRecognizer(this);
      recognizer.setRecognitionListener(new RecognitionListener() {
        public void onResults(Bundle r) {
          deliver(true, r.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION), null);
        }
        // The error is the platform's numeric code as a string, for example "7".
        public void onError(int code) { deliver(false, null, String.valueOf(code)); }
        public void onReadyForSpeech(Bundle p) {}
        public void onBeginningOfSpeech() {}
        public void onRmsChanged(float v) {}
        public void onBufferReceived(byte[] b) {}
        public void onEndOfSpeech() {}
        public void onPartialResults(Bundle p) {}
        public void onEvent(int t, Bundle p) {}
      });
    }
    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, lang);
    // Up to five alternatives reach the page in the transcripts array.
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    recognizer.startListening(intent);
  }

  /**
   * A denied microphone, for example, gives {"ok":false,"transcripts":[],"error":"denied"}.
   */
  private void deliver(boolean ok, ArrayList<String> texts, String error) {
    JSONObject out = new JSONObject();
    try {
      out.put("ok", ok);
      out.put("transcripts", new JSONArray(
          texts == null ? new ArrayList<String>() : texts));
      if (error != null) out.put("error", error);
    } catch (JSONException ignored) { /* booleans and strings only */ }
    // Checked at delivery time, so results are dropped if the page has meanwhile left the school's
    // site.
    if (!onOurPage()) return;   // transcripts only reach the school's own pages
    web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('almasa-speech',{detail:" + out + "}))", null);
  }

  private boolean onOurPage() {
    String url = web.getUrl();
    return url != null && ours(Uri.parse(url));
  }

  // The page's <input type=file> opens the OS picker; its result returns here.
  @Override
  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // parseResult gives null for a cancelled pick, which the WebView takes as no files.
    if (request == PICK_FILES && pendingFiles != null) {
      pendingFiles.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
      // Cleared so the same callback is never answered twice.
      pendingFiles = null;
    }
  }

  // The OS decides; the page's getUserMedia only hears "granted" here.
  @Override
  public void onRequestPermissionsResult(int request, String[] perms, int[] results) {
    super.onRequestPermissionsResult(request, perms, results);
    // Each permission is re-checked rather than read from results. If camera and microphone were
    // asked for but only the microphone is now held, audio alone is granted.
    if (request == ASK_MEDIA && pendingMedia != null) {
      List<String> asked = Arrays.asList(pendingMedia.getResources());
      boolean video = asked.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
          && allowed(android.Manifest.permission.CAMERA);
      boolean audio = asked.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
          && allowed(android.Manifest.permission.RECORD_AUDIO);
      // A partial grant is given when at least one channel still gets through.
      if (!video && !audio) pendingMedia.deny();
      else pendingMedia.grant(granted(video, audio));
      pendingMedia = null;
    }
    if (request == ASK_MIC && pendingListen != null) {
      String lang = pendingListen;
      pendingListen = null;
      // The retry runs startListening again, which now passes the permission check.
      if (allowed(android.Manifest.permission.RECORD_AUDIO)) startListening(lang);
      else deliver(false, null, "denied");
    }
    if (request == ASK_STORAGE) {
      // PhotoBridge gets only the outcome; its own pending state decides what follows.
      photos.onPermission(allowed(android.Manifest.permission.WRITE_EXTERNAL_STORAGE));
    }
  }

  private boolean allowed(String permission) {
    return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Builds the WebView resource list, in video then audio order, from the two flags.
   */
  private static String[] granted(boolean video, boolean audio) {
    List<String> out = new ArrayList<>();
    if (video) out.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
    if (audio) out.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
    return out.toArray(new String[0]);
  }

  @Override
  public void onBackPressed() {
    // Leaves fullscreen first, then walks back the history, and only then lets the activity close.
    if (chrome.inFullscreen()) chrome.onHideCustomView();
    else if (web.canGoBack()) web.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    web.saveState(out);
  }

  @Override
  protected void onPause() {
    super.onPause();
    web.onPause();
    // Writes cookies to storage so that a session survives the process being killed in the
    // background.
    CookieManager.getInstance().flush();
  }

  @Override
  protected void onResume() {
    super.onResume();
    web.onResume();
  }

  @Override
  protected void onDestroy() {
    // The native engines are released before the WebView is destroyed.
    if (tts != null) tts.shutdown();
    if (recognizer != null) recognizer.destroy();
    if (ink != null) ink.close();
    web.destroy();
    super.onDestroy();
  }

  private class Client extends WebViewClient {
    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // Both overloads go through leave, so devices that call only the older one get the same
      // routing.
      return leave(Uri.parse(url));
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
      return leave(req.getUrl());
    }

    @Override
    public void onReceivedError(WebView view, int code, String desc, String url) {
      offline();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
      // Subresource failures are ignored, so a broken image does not replace the page.
      if (req.isForMainFrame()) offline();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // On the school's own pages, window.print() goes to the native print bridge.
      if (url != null && ours(Uri.parse(url)))
        view.evaluateJavascript(
            "window.print = function () { AlmasaApp.print(); };", null);
    }
  }

  public class Bridge {
    @JavascriptInterface
    public void print() {
      // Bridge methods arrive on a background thread, and the WebView and print service are used
      // on the UI thread.
      runOnUiThread(() -> {
        PrintManager pm = (PrintManager) getSystemService(PRINT_SERVICE);
        if (pm == null) return;
        String name = getString(R.string.app_name);
        // Prints the page currently shown, using the app name as the job name.
        pm.print(name, web.createPrintDocumentAdapter(name),
            new PrintAttributes.Builder().build());
      });
    }
  }

  // Voice output and speech recognition for the page, all on the device.
  public class Speech {
    @JavascriptInterface
    public String available() {
      // Returns a JSON string such as {"tts":true,"stt":false}; tts is false until the engine has
      // initialised.
      JSONObject o = new JSONObject();
      try {
        o.put("tts", ttsReady);
        o.put("stt", SpeechRecognizer.isRecognitionAvailable(MainActivity.this));
      } catch (JSONException ignored) {}
      return o.toString();
    }

    @JavascriptInterface
    public void speak(String text, String lang) {
      runOnUiThread(() -> {
        if (tts == null || text == null) return;
        if (!ttsReady) {
          // Only the newest request is kept while the engine warms up.
          pendingSpeak = new String[] { text, lang }; // engine warming up
          return;
        }
        speakNow(text, lang);
      });
    }

    // 1 language available, 0 not available, -1 engine not ready yet.
    @JavascriptInterface
    public int voice(String lang) {
      if (tts == null || !ttsReady) return -1;
      Locale locale = Locale.forLanguageTag(
          lang == null || lang.isEmpty() ? "en-GB" : lang);
      // Any non-negative level, whether language, country or variant, counts as available.
      return tts.isLanguageAvailable(locale) >= 0 ? 1 : 0;
    }

    @JavascriptInterface
    public void listen(String lang) {
      runOnUiThread(() -> {
        // Checked on the UI thread, where web.getUrl may be called.
        if (!onOurPage()) return;   // the microphone only listens for the school's pages
        startListening(lang == null || lang.isEmpty() ? "en-GB" : lang);
      });
    }

    @JavascriptInterface
    public void stop() {
      runOnUiThread(() -> {
        // Cancels listening and silences speech together.
        if (recognizer != null) recognizer.cancel();
        if (tts != null) tts.stop();
      });
    }
  }

  private class Chrome extends WebChromeClient {
    /**
     * The view and its callback are set and cleared together; inFullscreen reads only the view.
     */
    private View fullscreen;
    private CustomViewCallback fullscreenDone;

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
        FileChooserParams params) {
      // A chooser still open is answered with null before being replaced.
      if (pendingFiles != null) pendingFiles.onReceiveValue(null);
      pendingFiles = callback;
      try {
        startActivityForResult(params.createIntent(), PICK_FILES);
        return true;
      } catch (ActivityNotFoundException e) {
        pendingFiles = null;
        callback.onReceiveValue(null);
        return true;
      }
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
      // The page only requests; media is granted once the OS has granted it.
      runOnUiThread(() -> {
        List<String> asked = Arrays.asList(request.getResources());
        boolean video = asked.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        boolean audio = asked.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        // Denies requests for anything other than camera or microphone, and every request from an
        // origin ours rejects.
        if (!(video || audio) || !ours(request.getOrigin())) {
          request.deny();     // never media into a page the school doesn't own
          return;
        }
        List<String> missing = new ArrayList<>();
        if (video && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
          missing.add(android.Manifest.permission.CAMERA);
        if (audio && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
          missing.add(android.Manifest.permission.RECORD_AUDIO);
        if (missing.isEmpty()) {
          // Permissions already held are granted without any prompt.
          request.grant(granted(video, audio));
        } else {
          if (pendingMedia != null) pendingMedia.deny();   // one ask at a time
          pendingMedia = request;
          // The answer resumes in onRequestPermissionsResult under ASK_MEDIA.
          requestPermissions(missing.toArray(new String[0]), ASK_MEDIA);
        }
      });
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
      // A second custom view while one is already shown is refused.
      if (fullscreen != null) { callback.onCustomViewHidden(); return; }
      fullscreen = view;
      fullscreenDone = callback;
      root.addView(view, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
      // The WebView is hidden so that only the custom view is visible.
      web.setVisibility(View.GONE);
    }

    @Override
    public void onHideCustomView() {
      // Makes the call harmless when onBackPressed or the page triggers it twice.
      if (fullscreen == null) return;
      root.removeView(fullscreen);
      fullscreen = null;
      web.setVisibility(View.VISIBLE);
      // The page's callback is told only after the view is removed and the WebView is visible
      // again.
      fullscreenDone.onCustomViewHidden();
      fullscreenDone = null;
    }

    boolean inFullscreen() { return fullscreen != null; }
  }
}
