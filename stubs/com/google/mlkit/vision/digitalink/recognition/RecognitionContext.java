// Stand-in for ML Kit's RecognitionContext: the text before the ink and its writing area.
package com.google.mlkit.vision.digitalink.recognition;

public class RecognitionContext {

  final String preContext;
  final WritingArea writingArea;

  private RecognitionContext(String preContext, WritingArea writingArea) {
    this.preContext = preContext;
    this.writingArea = writingArea;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private String preContext;
    private WritingArea writingArea;

    public Builder setPreContext(String preContext) {
      this.preContext = preContext;
      return this;
    }

    public Builder setWritingArea(WritingArea writingArea) {
      this.writingArea = writingArea;
      return this;
    }

    public RecognitionContext build() {
      return new RecognitionContext(preContext, writingArea);
    }
  }
}
