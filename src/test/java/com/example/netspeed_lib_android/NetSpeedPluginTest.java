/*
 * Runs NetSpeedPlugin under Robolectric, attached to a messenger and an activity. Each test sends
 * calls on the plug-in's channel and runs the MyVpnService intents it queued. It then checks the
 * tunnel recorded by ShadowVpnServiceBuilder, the config.json given to the core, and the calls
 * invoked back on the channel. ShadowVpnService.setPrepareResult(null) marks the app as prepared;
 * without it, startConnect opens the consent screen and waits for onActivityResult. Because the
 * core starts on its own thread, config reads poll until the file has content.
 */
package com.example.netspeed_lib_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import shadows.ShadowVpnServiceBuilder;
import support.VpnStateNotifier;

@RunWith(RobolectricTestRunner.class)
public class NetSpeedPluginTest {
  /**
   * Sets both tunnel addresses, two nameservers and ipv6 on; port and interface_name show what
   * reaches the core, which should drop interface_name.
   */
  private static final String CONFIG = "{\"port\": 7890, \"interface_name\": \"eth0\", \"ipv6\": true,"
      + " \"dns\": {\"default_nameserver\": [\"1.1.1.1\", \"9.9.9.9\"]},"
      + " \"tunnel_ipv4_address\": \"10.8.0.2/16\", \"tunnel_ipv6_address\": \"fd00::2/120\"}";
  /**
   * 16 ASCII bytes each, so SECRET is an AES-128 key and OFFSET a full 16-byte CBC IV for decrypt.
   */
  private static final String SECRET = "0123456789abcdef";
  private static final String OFFSET = "fedcba9876543210";

  private final BinaryMessenger messenger = new BinaryMessenger();
  private final NetSpeedPlugin plugin = new NetSpeedPlugin();
  private Activity activity;
  private ActivityPluginBinding activityBinding;
  /**
   * Created on the first started service intent and kept for the whole test, so configDir stays
   * the same across calls.
   */
  private ServiceController<MyVpnService> service;

  @Before
  public void attach() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    activityBinding = new ActivityPluginBinding(activity);
    plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    plugin.onAttachedToActivity(activityBinding);
    // The recorded builder is static and survives from one test to the next, so each test clears
    // it and starts with no tunnel.
    ShadowVpnServiceBuilder.last = null;
  }

  /** Sends a call on the plug-in's channel, runs the services it started, and returns the answer. */
  private Object call(String method, Map<String, String> arguments) {
    // Stays "none" if the handler never answers; an error becomes "error " plus its message, so
    // assertions can compare plain values.
    Object[] answer = {"none"};
    messenger.send(VpnStateNotifier.CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
      public void success(Object result) { answer[0] = result; }
      public void error(String code, String message, Object details) { answer[0] = "error " + message; }
      public void notImplemented() { answer[0] = "notImplemented"; }
    });
    runServices();
    return answer[0];
  }

  private void runServices() {
    for (Intent intent; (intent = shadowOf(activity).getNextStartedService()) != null; ) {
      if (service == null) service = Robolectric.buildService(MyVpnService.class).create();
      service.get().onStartCommand(intent, 0, 1);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Marking the app as prepared first lets startConnect skip consent and establish the tunnel at
   * once; empty secret and offset keep the core config plain JSON.
   */
  private void startGranted(String secret, String offset) {
    ShadowVpnService.setPrepareResult(null);
    call("startConnect", Map.of("config", CONFIG, "secret", secret, "offset", offset, "foregroundNotifyMsg", "on"));
  }

  private File coreConfigFile() {
    return new File(service.get().configDir, "config.json");
  }

  /** What the core was started or reloaded with; its startup runs on a thread of its own. */
  private String coreConfig() throws Exception {
    // Waits at most 100 times 50 ms for a non-empty file; length is also 0 while the file is
    // missing, and the read throws if it is still absent.
    for (int i = 0; i < 100 && coreConfigFile().length() == 0; i++) Thread.sleep(50);
    return new String(Files.readAllBytes(coreConfigFile().toPath()), StandardCharsets.UTF_8);
  }

  private String decrypt(String base64) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "AES"),
        new IvParameterSpec(OFFSET.getBytes(StandardCharsets.UTF_8)));
    // The core config arrives Base64-encoded with no line wraps and is decrypted with SECRET and
    // OFFSET under AES/CBC/PKCS7Padding.
    return new String(cipher.doFinal(Base64.decode(base64, Base64.NO_WRAP)), StandardCharsets.UTF_8);
  }

  private String invoked() {
    StringBuilder text = new StringBuilder();
    // Flattens the calls invoked back into "method arguments;" pieces, so a whole sequence can be
    // checked with one string, for example "onStateChanged started;".
    for (MethodCall invokedCall : messenger.invoked) text.append(invokedCall.method).append(' ').append(invokedCall.arguments).append(';');
    return text.toString();
  }

  private ShadowVpnServiceBuilder tunnelFor(String config) {
    // Calls establishTunnel on a fresh service, outside startConnect, so defaults can be checked
    // alone; establish records the builder even when it returns no tunnel.
    Robolectric.buildService(MyVpnService.class).create().get().establishTunnel(new Gson().fromJson(config, Map.class));
    return ShadowVpnServiceBuilder.last;
  }

  @Test
  public void channelDeliversCallsUntilDetached() {
    // After detaching, the channel has no handler, so the messenger answers notImplemented.
    assertEquals("Android " + Build.VERSION.RELEASE, call("getPlatformVersion", null));
    plugin.onDetachedFromEngine(new FlutterPlugin.FlutterPluginBinding(messenger));
    assertEquals("notImplemented", call("getPlatformVersion", null));
  }

  @Test
  public void getNetSpeedVersionAnswersTheCoreVersion() {
    assertEquals("netspeed-stub 1.0", call("getNetSpeedVersion", null));
  }

  @Test
  public void startConnectBuildsTheTunnelAndStartsTheCore() throws Exception {
    startGranted("", "");
    ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.last;
    assertEquals(List.of("1.1.1.1", "9.9.9.9"), tunnel.dnsServers);
    assertEquals(List.of("10.8.0.2/16", "fd00::2/120"), tunnel.addresses);
    // Both default routes are expected because CONFIG turns ipv6 on; CONFIG sets no MTU, so 1500
    // is expected.
    assertEquals(List.of("0.0.0.0/0", "::/0"), tunnel.routes);
    assertEquals(1500, tunnel.mtu);
    String text = coreConfig();
    // Checked on the raw text: a number read back through a Gson Map would be written as 7890.0
    // and fail this check.
    assertTrue(text, text.contains("\"port\":7890,"));
    JsonObject config = new Gson().fromJson(text, JsonObject.class);
    // The core must get the same fd number the tunnel was opened with, and a vpn_protect_path
    // inside configDir.
    assertEquals(tunnel.fd, config.get("tun_fd").getAsInt());
    assertEquals(service.get().configDir + "/vpn_protect_path", config.get("vpn_protect_path").getAsString());
    assertFalse(config.has("interface_name"));
    assertEquals("onStateChanged started;", invoked());
    assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
  }

  @Test
  public void consentIsAskedThenGrantedOrDenied() throws Exception {
    // With no prepare result set, consent is needed: startConnect answers null, opens the screen
    // with request code 10001, and starts no service.
    assertNull(call("startConnect", Map.of("config", CONFIG)));
    ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(10001, consent.requestCode);
    assertNull(service);
    // Result code 0 is RESULT_CANCELED and gives stopped then the denial error; -1 is RESULT_OK,
    // and with the app prepared it starts the service and the core.
    activityBinding.onActivityResult(10001, 0, null);
    assertEquals("onStateChanged stopped;onError The user denied the VPN permissions;", invoked());
    ShadowVpnService.setPrepareResult(null);
    activityBinding.onActivityResult(10001, -1, null);
    runServices();
    assertTrue(coreConfig().contains("tun_fd"));
  }

  @Test
  public void stopConnectShutsEverythingDown() throws Exception {
    startGranted("", "");
    coreConfig();
    assertNull(call("stopConnect", null));
    assertEquals("onStateChanged started;onStateChanged stopped;", invoked());
    // After stop, the service holds no tunnel descriptor and fd 0, its foreground state is
    // stopped, and netspeed_shutdown on the same runtime id returns false.
    assertNull(service.get().tunDescriptor);
    assertEquals(0, service.get().tunFd);
    assertTrue(shadowOf(service.get()).isForegroundStopped());
    assertFalse(NetSpeedUtils.NativeLibLoader.getInstance(activity).netspeed_shutdown(NetSpeedUtils.RUNTIME_ID));
  }

  @Test
  public void restartConnectStartsAgainWithTheLastSecret() throws Exception {
    startGranted(SECRET, OFFSET);
    coreConfig();
    ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.last;
    // Deleting config.json makes coreConfig wait for the file written by the restart rather than
    // return the old one.
    coreConfigFile().delete();
    // The new config carries no secret, yet the result below is encrypted, so the earlier secret
    // and offset must have been kept; a different builder shows the tunnel was rebuilt.
    assertNull(call("restartConnect", Map.of("config", "{\"ipv6\": false, \"mode\": \"rule\"}")));
    assertTrue(first != ShadowVpnServiceBuilder.last);
    JsonObject config = new Gson().fromJson(decrypt(coreConfig()), JsonObject.class);
    assertEquals("rule", config.get("mode").getAsString());
    assertEquals(ShadowVpnServiceBuilder.last.fd, config.get("tun_fd").getAsInt());
    assertEquals("onStateChanged started;onStateChanged started;", invoked());
  }

  @Test
  public void reloadSendsTheRunningTunFd() throws Exception {
    startGranted("", "");
    coreConfig();
    ShadowVpnServiceBuilder tunnel = ShadowVpnServiceBuilder.last;
    // Expects the same builder object afterward, so reload must pass the running tunnel's fd
    // rather than establish a new one.
    assertNull(call("reload", Map.of("config", "{\"ipv6\": false, \"mode\": \"global\"}")));
    JsonObject config = new Gson().fromJson(coreConfig(), JsonObject.class);
    assertEquals("global", config.get("mode").getAsString());
    assertEquals(tunnel.fd, config.get("tun_fd").getAsInt());
    assertTrue(tunnel == ShadowVpnServiceBuilder.last);
  }

  @Test
  public void unknownCallsAndStartsWithoutTunnelOrConfigDoNothing() {
    assertEquals("notImplemented", call("connectFaster", null));
    // Consent granted while the app is still not prepared: the tunnel can't be established.
    call("startConnect", Map.of("config", CONFIG));
    activityBinding.onActivityResult(10001, -1, null);
    runServices();
    // establish is still reached and recorded but returns no tunnel; the second start has no
    // config and never reaches establish, and each start reports stopped.
    assertNotNull(ShadowVpnServiceBuilder.last);
    ShadowVpnServiceBuilder.last = null;
    ShadowVpnService.setPrepareResult(null);
    call("startConnect", Map.of());
    assertNull(ShadowVpnServiceBuilder.last);
    assertEquals("onStateChanged stopped;onStateChanged stopped;", invoked());
  }

  @Test
  public void tunnelFallsBackToDefaults() {
    ShadowVpnServiceBuilder tunnel = tunnelFor("{}");
    assertEquals(List.of("8.8.8.8"), tunnel.dnsServers);
    assertEquals(List.of("198.18.0.1/24"), tunnel.addresses);
    assertEquals(List.of("0.0.0.0/0"), tunnel.routes);
    tunnel = tunnelFor("{\"ipv6\": true, \"dns\": {\"default_nameserver\": []}, \"tunnel_ipv4_address\": \"10.0.0.2/x\"}");
    assertEquals(List.of("8.8.8.8"), tunnel.dnsServers);
    assertEquals(List.of("10.0.0.2/24", "fd6e:a81b:704f:1211::1/64"), tunnel.addresses);
    assertEquals(List.of("0.0.0.0/0", "::/0"), tunnel.routes);
  }

  @Test
  public void coreConfigIsPlainUnlessBothSecretAndOffsetAreSet() {
    MyVpnService vpnService = Robolectric.buildService(MyVpnService.class).create().get();
    // Only the secret is set and the IV is empty, so buildConfig must still return plain JSON,
    // which starts with a brace.
    vpnService.secretKey = SECRET;
    vpnService.iv = "";
    assertTrue(vpnService.buildConfig(new Gson().fromJson("{\"ipv6\": false}", Map.class)).startsWith("{"));
  }
}
