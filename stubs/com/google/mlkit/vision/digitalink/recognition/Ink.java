// Stand-in for ML Kit's Ink: strokes of points, without timestamps.
package com.google.mlkit.vision.digitalink.recognition;

import java.util.ArrayList;
import java.util.List;

public class Ink {

  final List<Stroke> strokes;

  private Ink(List<Stroke> strokes) {
    this.strokes = strokes;
  }

  public static Builder builder() {
    return new Builder();
  }

  public static class Builder {
    private final List<Stroke> strokes = new ArrayList<>();

    public Builder addStroke(Stroke stroke) {
      strokes.add(stroke);
      return this;
    }

    public Ink build() {
      return new Ink(strokes);
    }
  }

  public static class Stroke {
    final List<Point> points;

    private Stroke(List<Point> points) {
      this.points = points;
    }

    public static Builder builder() {
      return new Builder();
    }

    public static class Builder {
      private final List<Point> points = new ArrayList<>();

      public Builder addPoint(Point point) {
        points.add(point);
        return this;
      }

      public Stroke build() {
        return new Stroke(points);
      }
    }
  }

  public static class Point {
    /**
     * Unlike ML Kit's Point, which exposes getX and getY, the coordinates here are package fields
     * that only the recognizer reads.
     */
    final float x, y;

    private Point(float x, float y) {
      this.x = x;
      this.y = y;
    }

    public static Point create(float x, float y) {
      return new Point(x, y);
    }
  }
}
