/*
 * Decides whether a class or field is excluded from serialization or deserialization, using two
 * strategy lists that are always empty in this class, so only the built-in checks can exclude
 * anything. `zza` is the shared instance; `zza(context, type)` returns null when the type is kept
 * both ways, and otherwise a `zzdv` carrying both skip flags.
 */
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;

public final class zzdw implements Cloneable, zzcx {
    public static final zzdw zza = new zzdw();
    private final List<zzbw> zzb = Collections.emptyList();
    private final List<zzbw> zzc = Collections.emptyList();

    @Override
    public final zzcw zza(zzce context, zzif type) {
        Class rawType = type.zzc();
        boolean skipSerialize = zzc(rawType, true);
        boolean skipDeserialize = zzc(rawType, false);
        if (!skipSerialize && !skipDeserialize) {
            return null;
        }
        // The flags are passed deserialize-first, the reverse of how they are computed above.
        return new zzdv(this, skipDeserialize, skipSerialize, context, type);
    }

    @Override
    protected final zzdw clone() {
        try {
            return (zzdw) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public final boolean zzc(Class rawType, boolean serialize) {
        List<zzbw> strategies;
        if (!serialize) {
            // Enums are never excluded by this check, only other classes for which `zzhs.zzj`
            // holds, and only when deserializing.
            if (!Enum.class.isAssignableFrom(rawType) && zzhs.zzj(rawType)) {
                return true;
            }
            strategies = this.zzc;
        } else {
            strategies = zzb;
        }
        for (zzbw strategy : strategies) {
            if (strategy.zza()) {
                return true;
            }
        }
        return false;
    }

    public final boolean zzd(Field field, boolean serialize) {
        // Static or transient fields are always skipped.
        if ((field.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) != 0) {
            return true;
        }
        // Synthetic fields are skipped before the field's type is checked at all.
        if (field.isSynthetic()) {
            return true;
        }
        if (zzc(field.getType(), serialize)) {
            return true;
        }
        List<zzbw> strategies;
        if (serialize) {
            strategies = this.zzb;
        } else {
            strategies = zzc;
        }
        if (!strategies.isEmpty()) {
            for (zzbw strategy : strategies) {
                if (strategy.zzb()) {
                    return true;
                }
            }
        }
        return false;
    }
}
