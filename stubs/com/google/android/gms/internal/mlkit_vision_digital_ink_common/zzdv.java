// Stand-in for the adapter that zzdw returns inside ML Kit's common module: it carries which
// ways its type is skipped.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

final class zzdv extends zzcw {
  final boolean skipDeserialize;
  final boolean skipSerialize;

  zzdv(zzdw excluder, boolean skipDeserialize, boolean skipSerialize, zzce context, zzif type) {
    this.skipDeserialize = skipDeserialize;
    this.skipSerialize = skipSerialize;
  }
}
