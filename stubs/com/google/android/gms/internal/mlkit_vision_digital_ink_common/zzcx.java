// Stand-in for the type-adapter factory interface inside ML Kit's common module, which zzdw
// implements (the module needs the unserved recognizer, so it is part of the stand-in).
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public interface zzcx {
  zzcw zza(zzce context, zzif type);
}
