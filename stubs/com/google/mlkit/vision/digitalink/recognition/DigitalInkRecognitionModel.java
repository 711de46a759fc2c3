// Stand-in for ML Kit's DigitalInkRecognitionModel: one model per language.
package com.google.mlkit.vision.digitalink.recognition;

public class DigitalInkRecognitionModel {

  private final String language;

  private DigitalInkRecognitionModel(String language) {
    this.language = language;
  }

  public static Builder builder(DigitalInkRecognitionModelIdentifier identifier) {
    return new Builder(identifier);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DigitalInkRecognitionModel
        && language.equals(((DigitalInkRecognitionModel) other).language);
  }

  @Override
  public int hashCode() {
    return language.hashCode();
  }

  public static class Builder {
    private final DigitalInkRecognitionModelIdentifier identifier;

    private Builder(DigitalInkRecognitionModelIdentifier identifier) {
      this.identifier = identifier;
    }

    public DigitalInkRecognitionModel build() {
      return new DigitalInkRecognitionModel(identifier.language);
    }
  }
}
