// Stand-in for ML Kit's RemoteModelManager: nothing is fetched; it remembers, for this process,
// which models it has "downloaded", and answers with real Tasks.
package com.google.mlkit.common.model;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.digitalink.recognition.DigitalInkRecognitionModel;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class RemoteModelManager {

  private static final RemoteModelManager INSTANCE = new RemoteModelManager();

  private final Set<DigitalInkRecognitionModel> downloaded =
      Collections.synchronizedSet(new HashSet<>());

  public static RemoteModelManager getInstance() {
    return INSTANCE;
  }

  public Task<Boolean> isModelDownloaded(DigitalInkRecognitionModel model) {
    return Tasks.forResult(downloaded.contains(model));
  }

  public Task<Void> download(DigitalInkRecognitionModel model, DownloadConditions conditions) {
    downloaded.add(model);
    return Tasks.forResult(null);
  }
}
