// Stand-in for ML Kit's DigitalInkRecognition entry point.
package com.google.mlkit.vision.digitalink.recognition;

public class DigitalInkRecognition {

  public static DigitalInkRecognizer getClient(DigitalInkRecognizerOptions options) {
    return new DigitalInkRecognizer(options.model);
  }
}
