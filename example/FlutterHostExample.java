/*
 * Drives NetSpeedPlugin line by line from a calls file. Each line is either a method call with
 * optional JSON arguments sent on the plug-in's channel, or an activityResult code that answers
 * the open VPN consent screen. After each line it runs the service intents the plug-in queued,
 * prints the calls the plug-in invoked back, and prints the tunnel settings when a new builder was
 * recorded. When the plug-in reported started, it then waits for the core's config.json to change.
 * The messenger, the single MyVpnService controller and the last tunnel printed carry over from
 * one line to the next.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.example.netspeed_lib_android.MyVpnService;
import com.example.netspeed_lib_android.NetSpeedPlugin;
import com.google.gson.Gson;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowVpnServiceBuilder;
import support.VpnStateNotifier;

/**
 * Plays Flutter's engine for NetSpeedPlugin: sends each call of a calls file (-Dcalls) on the
 * plug-in's channel and prints what came back, then runs the services the plug-in started.
 */
@RunWith(RobolectricTestRunner.class)
public class FlutterHostExample {
  /**
   * Shared by the plug-in and this host; its invoked list keeps growing across all lines, so each
   * line looks only at the entries added after it began.
   */
  private final BinaryMessenger messenger = new BinaryMessenger();
  private Activity activity;
  /**
   * Built on the first started service intent and reused afterward, so config.json is always
   * looked up in the same configDir.
   */
  private ServiceController<MyVpnService> service;

  @Test
  public void run() throws Exception {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
    NetSpeedPlugin plugin = new NetSpeedPlugin();
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    plugin.onAttachedToActivity(activityBinding);
    ShadowVpnServiceBuilder tunnel = null;
    // The calls system property names the file, with example/calls.txt relative to the working
    // directory as the default.
    for (String line : Files.readAllLines(new File(System.getProperty("calls", "example/calls.txt")).toPath())) {
      if (line.isBlank() || line.startsWith("#")) continue;
      System.out.println("> " + line);
      // Splits at the first space only, so JSON arguments may hold spaces: startConnect {"a": 1}
      // gives startConnect and the whole JSON text.
      String[] parts = line.split(" ", 2);
      // Both snapshots are taken before the line runs, so the invoked-back calls and the config
      // change printed below belong to this line alone.
      int invoked = messenger.invoked.size();
      String coreConfig = coreConfig();
      if (parts[0].equals("activityResult")) {
        int code = Integer.parseInt(parts[1]);
        // Pops the pending startActivityForResult, so a second activityResult line finds none and
        // is skipped.
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        if (consent == null) {
          System.out.println("  no consent screen is open");
          continue;
        }
        // Android counts the app as prepared once the user grants consent.
        if (code == Activity.RESULT_OK) ShadowVpnService.setPrepareResult(null);
        activityBinding.onActivityResult(consent.requestCode, code, null);
      } else {
        // Gson parses the JSON into a Map with numbers as doubles; a line with no arguments sends
        // null.
        Map<?, ?> arguments = parts.length > 1 ? new Gson().fromJson(parts[1], Map.class) : null;
        // An array so the anonymous Result can assign it; "no answer" remains if the handler never
        // responds.
        String[] answer = {"no answer"};
        messenger.send(VpnStateNotifier.CHANNEL, new MethodCall(parts[0], arguments), new MethodChannel.Result() {
          public void success(Object result) { answer[0] = "success " + result; }
          public void error(String code, String message, Object details) { answer[0] = "error " + code + " " + message; }
          public void notImplemented() { answer[0] = "not implemented"; }
        });
        System.out.println("  result: " + answer[0]);
      }
      runServices();
      boolean started = false;
      for (MethodCall call : messenger.invoked.subList(invoked, messenger.invoked.size())) {
        System.out.println("  invoked back: " + call.method + " " + call.arguments);
        // Only an invoked-back argument that is exactly "started" enables the wait for config.json
        // below.
        started |= "started".equals(call.arguments);
      }
      // Compares by identity with the builder printed last, so a tunnel is printed once; fd 0
      // means establish returned no tunnel.
      if (ShadowVpnServiceBuilder.last != tunnel) {
        tunnel = ShadowVpnServiceBuilder.last;
        System.out.println("  tun: dns " + tunnel.dnsServers + ", addresses " + tunnel.addresses + ", routes "
            + tunnel.routes + ", mtu " + tunnel.mtu + (tunnel.fd == 0 ? ", not established" : ", fd " + tunnel.fd));
      }
      // The core starts on a thread of its own.
      String now = coreConfig();
      // Polls at most 50 times at 100 ms, about 5 s, until config.json exists and differs from its
      // content before the line.
      for (int i = 0; started && i < 50 && (now.isEmpty() || now.equals(coreConfig)); i++) {
        Thread.sleep(100);
        now = coreConfig();
      }
      if (!now.equals(coreConfig)) System.out.println("  core config.json: " + now);
    }
  }

  /** Runs each service intent the plug-in started through one MyVpnService, as Android does. */
  private void runServices() {
    // Each intent goes to onStartCommand with flags 0 and startId 1; idling the main looper
    // afterward runs whatever the service posted.
    for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(MyVpnService.class).create();
      service.get().onStartCommand(intent, 0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  private String coreConfig() throws Exception {
    // Gives an empty string both before any service exists and while config.json is missing, so
    // the caller treats the two cases alike.
    File file = service == null ? null : new File(service.get().configDir, "config.json");
    return file == null || !file.exists() ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }
}
