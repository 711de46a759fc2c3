/*
 * Turns handwriting drawn in the page into text and answers the page asynchronously. The page
 * calls prepare to fetch a language's model ahead of time, then calls recognize with its strokes
 * as JSON. Each outcome comes back later as a dispatched event carrying the caller's id, so the
 * page can match replies to its calls. model resolves the language tag for both paths, and send
 * builds and posts every reply. Recognizers are created lazily, cached per tag, and released by
 * close.
 */
package com.valneria.app;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognition;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModelIdentifier;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizer;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognizerOptions;
import com.google.mlkit.vision.digitalink.recognition.Ink;
import com.google.mlkit.vision.digitalink.recognition.RecognitionContext;
import com.google.mlkit.vision.digitalink.recognition.WritingArea;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Handwriting recognition through ML Kit's digital-ink engine: the strokes
 * arrive from the page as JSON arrays, and every answer goes back to the
 * page as an 'almasa-ink' event. The language tag defaults to Arabic.
 */
public class InkBridge {

  /**
   * Used only to reach the UI thread before touching the WebView.
   */
  private final Activity activity;
  private final WebView web;
  // One recognizer per language tag, reused across calls; the page's bridge
  // thread and the UI thread (close) reach it only while holding this.
  private final Map<String, DigitalInkRecognizer> recognizers = new HashMap<>();

  /**
   * Holds references only; no model or recognizer exists until the page asks for one.
   */
  public InkBridge(Activity activity, WebView web) {
    this.activity = activity;
    this.web = web;
  }

  @JavascriptInterface
  public boolean available() {
    // Always true; whether a given language works is learned only when prepare or recognize
    // answers with error "language".
    return true;
  }

  // Downloads the model ahead of the first stroke if it is not on the
  // device yet; an already downloaded model answers "ready" at once.
  @JavascriptInterface
  public void prepare(String tag, String id) {
    // An unknown or invalid tag gives null and is answered at once, without any download attempt.
    DigitalInkRecognitionModel model = model(tag);
    if (model == null) {
      send(id, false, "error", "language");
      return;
    }
    // Both manager calls are asynchronous, so prepare returns to the page immediately and every
    // outcome arrives later through send.
    RemoteModelManager models = RemoteModelManager.getInstance();
    models.isModelDownloaded(model)
        .addOnSuccessListener(downloaded -> {
          // Boolean.TRUE.equals treats a null result like false, which falls through to a
          // download.
          if (Boolean.TRUE.equals(downloaded)) {
            send(id, true, "state", "ready");
            return;
          }
          // The answer "downloaded" tells a fresh download apart from the "ready" of a model
          // already on the device.
          models.download(model, new DownloadConditions.Builder().build())
              .addOnSuccessListener(v -> send(id, true, "state", "downloaded"))
              .addOnFailureListener(e -> send(id, false, "error", "download"));
        })
        .addOnFailureListener(e -> send(id, false, "error", "download"));
  }

  // Strokes come down as [[[x, y], ...], ...]; points carry no timestamps.
  @JavascriptInterface
  public synchronized void recognize(
      String strokes, float width, float height, String tag, String id) {
    // The language is checked before the strokes are parsed, so an unknown language is reported
    // even when the strokes are also malformed.
    DigitalInkRecognitionModel model = model(tag);
    if (model == null) {
      send(id, false, "error", "language");
      return;
    }
    Ink.Builder ink = Ink.builder();
    try {
      // Input that is not JSON, a stroke that is not an array, or a point without two numbers
      // throws JSONException and ends the call before any recognizer is built. An empty outer
      // array is not rejected; an ink with no strokes is passed on.
      JSONArray all = new JSONArray(strokes);
      for (int i = 0; i < all.length(); i++) {
        JSONArray points = all.getJSONArray(i);
        Ink.Stroke.Builder stroke = Ink.Stroke.builder();
        for (int p = 0; p < points.length(); p++) {
          JSONArray point = points.getJSONArray(p);
          // Only indexes 0 and 1 are read, so any extra entries in a point are ignored; for
          // example [[[10,20],[12,24]],[[30,5]]] becomes two strokes of two points and one point.
          stroke.addPoint(Ink.Point.create(
              (float) point.getDouble(0), (float) point.getDouble(1)));
        }
        ink.addStroke(stroke.build());
      }
    } catch (JSONException e) {
      send(id, false, "error", "strokes");
      return;
    }
    // The cache key is the raw tag, so null, "" and "ar" each get their own recognizer even though
    // all three resolve to the same model.
    DigitalInkRecognizer recognizer = recognizers.get(tag);
    if (recognizer == null) {
      recognizer = DigitalInkRecognition.getClient(
          DigitalInkRecognizerOptions.builder(model).build());
      recognizers.put(tag, recognizer);
    }
    // The writing area is the canvas size passed in by the page.
    RecognitionContext context = RecognitionContext.builder()
        .setPreContext("")
        .setWritingArea(new WritingArea(width, height))
        .build();
    // recognize returns at once; the lock covers only parsing and caching, and the listeners run
    // after it is released. An MlKitException failure is reported as "model" and any other failure
    // as "recognize".
    recognizer.recognize(ink.build(), context)
        .addOnSuccessListener(result -> {
          JSONArray words = new JSONArray();
          // Candidates keep the engine's order, and an empty list still counts as ok.
          for (RecognitionCandidate candidate : result.getCandidates()) {
            words.put(candidate.getText());
          }
          send(id, true, "candidates", words);
        })
        .addOnFailureListener(e -> send(
            id,
            false,
            "error",
            e instanceof MlKitException ? "model" : "recognize"));
  }

  /**
   * Null or empty tags fall back to "ar". An unrecognised tag gives a null identifier and an
   * invalid one throws, and both end as null so that callers report a single "language" error.
   */
  private DigitalInkRecognitionModel model(String tag) {
    try {
      DigitalInkRecognitionModelIdentifier identifier =
          DigitalInkRecognitionModelIdentifier.fromLanguageTag(
              tag == null || tag.isEmpty() ? "ar" : tag);
      return identifier == null
          ? null
          : DigitalInkRecognitionModel.builder(identifier).build();
    } catch (MlKitException e) {
      return null;
    }
  }

  /**
   * Every reply has the shape {id, ok, key: value}; send("7", true, "state", "ready") dispatches
   * the detail {"id":"7","ok":true,"state":"ready"}. A null id removes the key, so the page then
   * gets no id at all.
   */
  private void send(String id, boolean ok, String key, Object value) {
    JSONObject event = new JSONObject();
    try {
      event.put("id", id);
      event.put("ok", ok);
      event.put(key, value);
    } catch (JSONException ignored) {
    }
    // The JSON text is a valid JavaScript object literal and is spliced in as is. The hop to the
    // UI thread is needed because callers include the bridge thread and the task listeners.
    activity.runOnUiThread(() -> web.evaluateJavascript(
        "window.dispatchEvent(new CustomEvent('almasa-ink',{detail:"
            + event
            + "}))",
        null));
  }

  // Recognizers hold native resources; the activity releases them here.
  public synchronized void close() {
    // Being synchronized with recognize, this cannot close a recognizer while a call is caching
    // one. After the clear, a later recognize builds a fresh recognizer.
    for (DigitalInkRecognizer recognizer : recognizers.values()) {
      recognizer.close();
    }
    recognizers.clear();
  }
}
