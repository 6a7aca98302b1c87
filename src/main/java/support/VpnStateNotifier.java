package support;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

/**
 * The plug-in's method channel: delivers the Dart side's calls to the plug-in and reports the VPN
 * state back. Nothing is sent before attach.
 */
public class VpnStateNotifier {
    public static final String CHANNEL = "netspeed_lib_android";
    private static final VpnStateNotifier INSTANCE = new VpnStateNotifier();
    private MethodChannel channel;

    public static VpnStateNotifier getInstance() {
        return INSTANCE;
    }

    public void attach(BinaryMessenger messenger) {
        channel = new MethodChannel(messenger, CHANNEL);
    }

    /** The plug-in that receives the channel's calls; null stops them. */
    public void setPlugin(MethodChannel.MethodCallHandler plugin) {
        if (channel != null) {
            channel.setMethodCallHandler(plugin);
        }
    }

    public void notifyStarted() {
        invoke("onStateChanged", "started");
    }

    public void notifyStopped() {
        invoke("onStateChanged", "stopped");
    }

    public void notifyError(String message) {
        invoke("onError", message);
    }

    private void invoke(String method, Object argument) {
        if (channel != null) {
            channel.invokeMethod(method, argument);
        }
    }
}
