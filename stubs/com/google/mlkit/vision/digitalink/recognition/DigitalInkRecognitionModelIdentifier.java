// Stand-in for ML Kit's DigitalInkRecognitionModelIdentifier: a short list of languages.
package com.google.mlkit.vision.digitalink.recognition;

import com.google.mlkit.common.MlKitException;

import java.util.Arrays;
import java.util.IllformedLocaleException;
import java.util.List;
import java.util.Locale;

public class DigitalInkRecognitionModelIdentifier {

  private static final List<String> LANGUAGES = Arrays.asList("ar", "en", "fr", "de", "es");

  final String language;

  private DigitalInkRecognitionModelIdentifier(String language) {
    this.language = language;
  }

  /** Throws for a malformed BCP 47 tag; null for a well-formed one with no model. */
  public static DigitalInkRecognitionModelIdentifier fromLanguageTag(String tag)
      throws MlKitException {
    String language;
    try {
      language = new Locale.Builder().setLanguageTag(tag).build().getLanguage();
    } catch (IllformedLocaleException e) {
      throw new MlKitException("malformed language tag: " + tag);
    }
    return LANGUAGES.contains(language) ? new DigitalInkRecognitionModelIdentifier(language) : null;
  }
}
