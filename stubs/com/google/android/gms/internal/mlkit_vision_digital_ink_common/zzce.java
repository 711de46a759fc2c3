// Stand-in for the serializer context inside ML Kit's common module, handed to factories.
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

public final class zzce {
}
