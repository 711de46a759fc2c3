// Stand-in for ML Kit's WritingArea: the size of the canvas the ink was drawn on.
package com.google.mlkit.vision.digitalink.recognition;

public class WritingArea {

  final float width, height;

  public WritingArea(float width, float height) {
    this.width = width;
    this.height = height;
  }
}
