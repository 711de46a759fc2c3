// Stand-in for ML Kit's DownloadConditions: the stand-in's models need no network, so no
// condition is kept.
package com.google.mlkit.common.model;

public class DownloadConditions {

  public static class Builder {
    public DownloadConditions build() {
      return new DownloadConditions();
    }
  }
}
