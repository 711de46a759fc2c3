// Stand-in for ML Kit's WritingArea, the canvas size; the stand-in's recognizer does not use it.
package com.google.mlkit.vision.digitalink.recognition;

public class WritingArea {

  public WritingArea(float width, float height) {
  }
}
