// Stand-in for ML Kit's MlKitException (ML Kit digital ink is served by no registry here).
package com.google.mlkit.common;

public class MlKitException extends Exception {

  public MlKitException(String message) {
    super(message);
  }
}
