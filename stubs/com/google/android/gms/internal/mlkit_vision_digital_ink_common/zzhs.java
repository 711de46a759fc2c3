// Stand-in for the reflection helper inside ML Kit's common module.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public final class zzhs {
  /** True for anonymous and local classes: those that can't be built when deserializing. */
  public static boolean zzj(Class type) {
    return type.isAnonymousClass() || type.isLocalClass();
  }
}
