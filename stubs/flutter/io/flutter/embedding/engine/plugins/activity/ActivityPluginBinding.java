// Stand-in for Flutter's embedding (no registry serves it): the activity a plug-in is attached to.
// A host passes the activity's results on with onActivityResult.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.ArrayList;
import java.util.List;

public class ActivityPluginBinding {
  private final Activity activity;
  private final List<PluginRegistry.ActivityResultListener> listeners = new ArrayList<>();

  public ActivityPluginBinding(Activity activity) {
    this.activity = activity;
  }

  public Activity getActivity() {
    return activity;
  }

  public void addActivityResultListener(PluginRegistry.ActivityResultListener listener) {
    listeners.add(listener);
  }

  /** Offers a result to the listeners until one takes it, as Flutter's activity does. */
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    for (PluginRegistry.ActivityResultListener listener : listeners) {
      if (listener.onActivityResult(requestCode, resultCode, data)) return true;
    }
    return false;
  }
}
