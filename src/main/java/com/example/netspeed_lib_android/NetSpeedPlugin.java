/*
 * Flutter plugin that turns method-channel calls into action intents for MyVpnService. A connect
 * request stores its arguments in fields and asks VpnService.prepare for permission. If a consent
 * screen is needed, the START intent is sent from onActivityResult once the user accepts, and
 * otherwise it is sent at once. Restart, reload and stop send their intents straight away, and on
 * engine attach VpnStateNotifier gets the messenger and this plugin for state reports.
 */
package com.example.netspeed_lib_android;

import support.VpnStateNotifier;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

public class NetSpeedPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  /**
   * Marks the VPN consent screen's result in onActivityResult.
   */
  public final int  requestCode = 10001;
  public Activity activity;
  public String notifyMessage;
  public String config;
  public String secret;
  public String offset;
  public static  Intent vpnIntent(Activity activity){
    return new  Intent(activity, MyVpnService.class);
  }

  public final void sendReload(String config){
    Intent intent = vpnIntent(this.activity);
    intent.setAction("com.android.netspeed.RELOAD");
    intent.putExtra("config",config);
    // The service keeps the key and IV from the last START, so only the config is sent here.
    this.activity.startForegroundService(intent);
  }
  public final void sendRestart(String config){
    Intent intent = vpnIntent(this.activity);
    intent.setAction("com.android.netspeed.RESTART");
    intent.putExtra("config",config);
    this.activity.startForegroundService(intent);
  }

  public final void startConnect( String notifyMessage,String config, String secret, String offset) {
    this.notifyMessage = notifyMessage;
    this.config = config;
    this.secret = secret;
    this.offset = offset;
    // Only the config length is logged, not its contents.
    Log.d("startConnect config", this.config == null ? "null" : "length=" + this.config.length());
    Intent intent = VpnService.prepare(this.activity);
    if (intent != null) {
      // The arguments wait in the fields until the consent result arrives.
      this.activity.startActivityForResult(intent, requestCode);
    } else {
      sendStart();
    }
  }
  public final void sendStart(){
    Intent intent =vpnIntent(this.activity);
    intent.setAction("com.android.netspeed.START");
    intent.putExtra("config",this.config);
    intent.putExtra("secret",this.secret);
    intent.putExtra("offset",this.offset);
    intent.putExtra("foregroundNotifyMsg", this.notifyMessage);
    this.activity.startForegroundService(intent);
  }
  public final void sendStop(){
    // The STOP action also goes through startForegroundService. The service's onCreate posts its
    // notification before it stops.
    this.activity.startForegroundService(vpnIntent(this.activity).setAction("com.android.netspeed.STOP"));
  }


  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
    // Results with other request codes return false, so other listeners can handle them.
    if (requestCode == this.requestCode) {
      if (resultCode == Activity.RESULT_OK) {
        sendStart();
        return true;
      }
      // A refusal is reported as the stopped state and as an error message.
      VpnStateNotifier.getInstance().notifyStopped();
      VpnStateNotifier.getInstance().notifyError("The user denied the VPN permissions");
    }
    return false;
  }


  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    this.activity = binding.getActivity();
    binding.addActivityResultListener(this);
  }

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    VpnStateNotifier.getInstance().attach(flutterPluginBinding.getBinaryMessenger());
    VpnStateNotifier.getInstance().setPlugin(this);
  }


  @Override
  public void onDetachedFromActivity() {
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    VpnStateNotifier.getInstance().setPlugin(null);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    switch (call.method) {
      case "getPlatformVersion":
        result.success("Android " + Build.VERSION.RELEASE);
        break;
      case "getNetSpeedVersion":
        // The activity serves as the Context for loading the native library the first time.
        String version = NetSpeedUtils.NativeLibLoader.getInstance(this.activity).netspeed_version();
        Log.i("getNetSpeedVersion",""+version);
        result.success(version);
        break;
      case "startConnect":
        String config = call.argument("config");
        String secret = call.argument("secret");
        String offset = call.argument("offset");
        this.startConnect(call.argument("foregroundNotifyMsg"), config, secret, offset);
        // Each connect-style call answers null as soon as its intent is sent, without waiting for
        // the service.
        result.success(null);
        break;
      case "stopConnect":
        sendStop();
        result.success(null);
        break;
      case "restartConnect":
        sendRestart(call.argument("config"));
        result.success(null);
        break;
      case "reload":
        sendReload(call.argument("config"));
        result.success(null);
        break;
      default:
        result.notImplemented();
        break;
    }
  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
    // The new activity is stored again and the result listener is registered on its binding.
    this.onAttachedToActivity(binding);
  }
}
