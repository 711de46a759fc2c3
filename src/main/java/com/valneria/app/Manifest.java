/*
 * Holds the app's own permission name, in android.Manifest's layout.
 */
package com.valneria.app;

public final class Manifest {

  public static final class permission {
    public static final String DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION =
        "com.valneria.app.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
  }
}
