// Stand-in for ML Kit's DigitalInkRecognizer. ML Kit's recognizer is a neural model downloaded
// from its maker's servers; this one reads each stroke's shape from its points instead: "0" for a
// stroke that ends near where it began, "1" for one taller than wide, "-" for any other.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.MlKitException;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.vision.digitalink.common.RecognitionCandidate;
import com.google.mlkit.vision.digitalink.common.RecognitionResult;

import java.util.ArrayList;
import java.util.List;

public class DigitalInkRecognizer {

  private final DigitalInkRecognitionModel model;
  private boolean closed;

  DigitalInkRecognizer(DigitalInkRecognitionModel model) {
    this.model = model;
  }

  public Task<RecognitionResult> recognize(Ink ink, RecognitionContext context) {
    if (closed) return Tasks.forException(new IllegalStateException("closed"));
    if (!RemoteModelManager.getInstance().isModelDownloaded(model).getResult()) {
      return Tasks.forException(new MlKitException("model not downloaded"));
    }
    StringBuilder text = new StringBuilder();
    for (Ink.Stroke stroke : ink.strokes) {
      if (!stroke.points.isEmpty()) text.append(read(stroke.points));
    }
    List<RecognitionCandidate> candidates = new ArrayList<>();
    if (text.length() > 0) candidates.add(new RecognitionCandidate(text.toString()));
    return Tasks.forResult(new RecognitionResult(candidates));
  }

  private static char read(List<Ink.Point> points) {
    float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
    float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
    for (Ink.Point p : points) {
      minX = Math.min(minX, p.x);
      maxX = Math.max(maxX, p.x);
      minY = Math.min(minY, p.y);
      maxY = Math.max(maxY, p.y);
    }
    float width = maxX - minX, height = maxY - minY;
    Ink.Point first = points.get(0), last = points.get(points.size() - 1);
    double gap = Math.hypot(last.x - first.x, last.y - first.y);
    if (gap * 4 < Math.max(width, height)) return '0';
    return height > width ? '1' : '-';
  }

  public void close() {
    closed = true;
  }
}
