// Stand-in for Flutter's embedding (no registry serves it): the messenger between the Dart side and
// the plug-in's channels. A host delivers calls with send and reads what came back from invoked.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
  private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
  /** Each method the plug-in invoked back on a channel, in order. */
  public final List<MethodCall> invoked = new ArrayList<>();

  void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Delivers a call of the Dart side; a channel with no handler answers notImplemented, as in Flutter. */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) result.notImplemented();
    else handler.onMethodCall(call, result);
  }
}
