// Stand-in for the exclusion strategy inside ML Kit's common module: zza() skips a class,
// zzb() a field.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public interface zzbw {
  boolean zza();

  boolean zzb();
}
