// Stand-in for ML Kit's RecognitionCandidate: one reading of the ink.
package com.google.mlkit.vision.digitalink.common;

public class RecognitionCandidate {

  private final String text;

  public RecognitionCandidate(String text) {
    this.text = text;
  }

  public String getText() {
    return text;
  }
}
