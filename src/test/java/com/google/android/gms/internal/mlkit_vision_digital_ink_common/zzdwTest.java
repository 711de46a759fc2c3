/*
 * Uses this class's own fields and nested types as specimens for zzdw.zza. The tests expect
 * static, transient and synthetic fields to be skipped in either direction. Anonymous and local
 * classes are expected to be skipped only when deserializing, except an enum constant's body.
 */
package com.google.android.gms.internal.mlkit_vision_digital_ink_common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class zzdwTest {

  static int shared;
  transient int cached;
  int kept;

  /**
   * FINE's empty body gives it a class of its own, so Pen.FINE.getClass() is not Pen.
   */
  enum Pen { FINE { } }

  class Inner {
    int outer() { return kept; }   // reads through its synthetic this$0 field
  }

  @Test
  public void staticTransientAndSyntheticFieldsAreSkipped() throws Exception {
    for (boolean serialize : new boolean[] { true, false }) {
      assertTrue(zzdw.zza.zzd(zzdwTest.class.getDeclaredField("shared"), serialize));
      assertTrue(zzdw.zza.zzd(zzdwTest.class.getDeclaredField("cached"), serialize));
      assertTrue(zzdw.zza.zzd(Inner.class.getDeclaredField("this$0"), serialize));
      assertFalse(zzdw.zza.zzd(zzdwTest.class.getDeclaredField("kept"), serialize));
    }
  }

  @Test
  public void anonymousAndLocalClassesAreSkippedOnlyWhenDeserializing() {
    class Local { }
    Class<?> anonymous = new Object() { }.getClass();
    for (Class<?> type : new Class<?>[] { anonymous, Local.class }) {
      assertTrue(zzdw.zza.zzc(type, false));
      assertFalse(zzdw.zza.zzc(type, true));
    }
    assertFalse(zzdw.zza.zzc(Pen.FINE.getClass(), false));   // an enum's body is anonymous too

    // Inner is a plain member class, so no adapter is expected for it.
    assertNull(zzdw.zza.zza(new zzce(), new zzif(Inner.class)));
    // The flags on the returned zzdv match zzc's answers for Local in each direction.
    zzdv adapter = (zzdv) zzdw.zza.zza(new zzce(), new zzif(Local.class));
    assertTrue(adapter.skipDeserialize);
    assertFalse(adapter.skipSerialize);
  }
}
