// Stand-in for the type-adapter base class inside ML Kit's common module.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public abstract class zzcw {
}
