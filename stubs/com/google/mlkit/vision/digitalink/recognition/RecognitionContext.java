// Stand-in for ML Kit's RecognitionContext. The stand-in's recognizer reads the strokes alone, so
// neither the text before the ink nor the writing area is kept.
package com.google.mlkit.vision.digitalink.recognition;

public class RecognitionContext {

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    public Builder setPreContext(String preContext) {
      return this;
    }

    public Builder setWritingArea(WritingArea writingArea) {
      return this;
    }

    public RecognitionContext build() {
      return new RecognitionContext();
    }
  }
}
