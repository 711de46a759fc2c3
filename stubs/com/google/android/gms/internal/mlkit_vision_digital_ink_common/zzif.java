// Stand-in for the type token inside ML Kit's common module: the type being adapted.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public class zzif {
  private final Class rawType;

  public zzif(Class rawType) {
    this.rawType = rawType;
  }

  public final Class zzc() {
    return rawType;
  }
}
