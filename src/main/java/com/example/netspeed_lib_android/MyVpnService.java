/*
 * Runs a VPN tunnel whose traffic is handled by a native core loaded through NetSpeedUtils, and is
 * driven by action intents such as START, RESTART, RELOAD and STOP. startVpn parses the JSON
 * config, builds the tun interface, opens a local socket that protects the core's own sockets, and
 * then starts the core on a separate thread. The core is given the raw tun descriptor and the
 * protect socket path inside the rebuilt config, which is encrypted when a key and IV are set.
 * Foreground notification and state reports go through a main-thread Handler, and stopVpn tears
 * everything down in the reverse order.
 */
package com.example.netspeed_lib_android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.LocalSocket;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.system.Os;
import android.util.Base64;
import android.util.Log;

import socket.LocalSocketListener;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import support.FileDescriptorUtils;
import support.VpnStateNotifier;
import util.CipherUtils;
import util.JsonUtils;
import util.StringUtils;

public class MyVpnService extends VpnService implements Handler.Callback {


    public ParcelFileDescriptor tunDescriptor;// tun设备描述符
    /**
     * Raw descriptor handed to the native core. It is 0 until startCore runs, and closeFd passes
     * it on and sets it back to 0, so a later stop can't close a reused descriptor number.
     */
    public int tunFd = 0;// 通道设备描述符
    public String configDir;// 配置目录
    /**
     * Listens on the vpn_protect_path socket. It is null until the first startProtectServer call.
     */
    public LocalSocketListener protectServer;
    /**
     * The key and IV used by buildConfig. A START intent sets them, and a missing extra becomes an
     * empty string, which turns encryption off. RESTART and RELOAD keep the values from the last
     * START.
     */
    public String secretKey;
    public String iv;
    /**
     * Text shown in the foreground notification, taken from the START intent.
     */
    public String foregroundNotifyMsg;
    public  String logTag = "vpn_service";
    public Handler handler;
    /**
     * Message codes for handleMessage. Both codes show the notification, and only msgStarted also
     * reports the started state.
     */
    public  int msgForeground = 1;
    public  int msgStarted = 2;
    public final void closeFd(){
        Log.d(logTag, "netspeed_close_fd");
        try {
            // Lets the native side close the detached tun descriptor, which no
            // ParcelFileDescriptor owns any more. A failure is only logged, so stopping goes on.
            NetSpeedUtils.NativeLibLoader.getInstance(this).netspeed_close_fd(tunFd);
        }catch (Exception exception){
            Log.e("netspeed", "closeFD---error"+exception.getMessage());
        }
        tunFd = 0;
    }
    public final void startVpn(String configStr) {
        if (configStr == null){
            VpnStateNotifier.getInstance().notifyStopped();
            return;
        }
        // The notification is posted before the config is parsed, so the service goes into the
        // foreground even if the tunnel then fails.
        handler.sendEmptyMessage(msgForeground);
        // LAZILY_PARSED_NUMBER keeps each JSON number as its original text, so an integer such as
        // 1500 is written back as 1500 and not as the Double 1500.0.
        Gson gson = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                .create();
        Map config = gson.fromJson(configStr, Map.class);
        // 建立tun设备
        tunDescriptor = this.establishTunnel(config);
        // Builder.establish returns null when the app has no VPN permission. The stopped state is
        // reported and the core is not started.
        if (tunDescriptor == null) {
            VpnStateNotifier.getInstance().notifyStopped();
            return;
        }
        // 启动保护监听服务
        this.startProtectServer();
        // 启动核心
        this.startCore(config);
    }
    /**
     * 根据config内容建立VPN隧道
     */
    public final ParcelFileDescriptor establishTunnel(Map config) {
        VpnService.Builder builder = new Builder();
        configureDns(builder, config);
        configureIpv4(builder, config);
        configureIpv6(builder, config);
        // A fixed MTU for the tun interface. It does not come from the config.
        builder.setMtu(1500);

        // establish
        return builder.establish();
    }

    /**
     *处理配置：1.把tun_fd加入config,2.把vpn_protect_path加入config，3.设置了密钥时加密
     */
    public final String buildConfig(Map config){
        // 把tun_fd加入config
        // tunFd must already be set by startCore, otherwise 0 is sent. On reload this is the fd of
        // the running tunnel.
        config.put("tun_fd", this.tunFd);
        // 把vpn_protect_path加入config
        config.put("vpn_protect_path", this.configDir + File.separator + "vpn_protect_path");
        config.remove("interface_name");
        Log.d(logTag, "handleConfig:" + config.keySet());
        String ret = JsonUtils.toJson(config);
        // Encryption needs both values to be non-empty. The key and IV bytes are used as they are,
        // so under AES their UTF-8 lengths must be 16, 24 or 32 bytes for the key and 16 bytes for
        // the IV. NO_WRAP gives a single-line Base64 string.
        if (!StringUtils.isEmpty(secretKey) && !StringUtils.isEmpty(iv)) {
            byte[] encryptedBytes = CipherUtils.encrypt(ret.getBytes(StandardCharsets.UTF_8), this.secretKey.getBytes(StandardCharsets.UTF_8), "AES/CBC/PKCS7Padding", this.iv.getBytes(StandardCharsets.UTF_8));
            ret = Base64.encodeToString(encryptedBytes, Base64.NO_WRAP);
        }
        return ret;
    }


    /**
     * 重启虚拟网卡
     */
    public final void restart(String configStr) {
        // 停止clash
        stopNetSpeed();
        //关闭通道
        closeFd();
        // 停止保护
        stopProtectServer();
        // 关闭隧道设备
        try {
            if (tunDescriptor != null) {
                tunDescriptor.close();
                tunDescriptor = null;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Everything above has already torn down the old tunnel in the same order as stopVpn, so
        // startVpn builds a new interface and a new descriptor.
        startVpn(configStr);
    }

    public final void reload(String configStr) {
        Gson gson = new GsonBuilder()
                .setObjectToNumberStrategy(ToNumberPolicy.LAZILY_PARSED_NUMBER)
                .create();
        Map config = gson.fromJson(configStr, Map.class);
        // The current tunFd is kept, so the running core gets the new settings for the same
        // tunnel. The tunnel is not rebuilt.
        String result = this.buildConfig(config);
        NetSpeedUtils.NativeLibLoader.getInstance(this).netspeed_reload(NetSpeedUtils.RUNTIME_ID, result,this.secretKey);
    }


    @Override
    public boolean handleMessage(Message msg) {
        // The Handler is created in onCreate without a Looper, so these messages run on the main
        // thread. Returning true marks each message as handled.
        if(msg.what == msgForeground){
            startForegroundNotification();
        }
        else if(msg.what == msgStarted){
            startForegroundNotification();
            VpnStateNotifier.getInstance().notifyStarted();
        }
        return true;
    }


    /**
     * address is "address/prefix". The route with prefix 0 sends all traffic of that family
     * into the tunnel.
     */
    public void addAddress(Builder  builder, String address, String defaultAddress, int defaultPrefix, String route){
        // The defaults are used when address is null or empty.
        String ipAddr = defaultAddress;
        int prefix = defaultPrefix;
        try {
            if (!StringUtils.isEmpty(address)) {
                String[] split = address.split("/");
                ipAddr = split[0];
                // For "a/24", ipAddr is "a" and prefix is 24. If there is no slash, split[1]
                // throws after ipAddr is set, so the given address is kept with the default
                // prefix.
                prefix = Integer.parseInt(split[1]);
            }
        }catch (Exception exception){
            // 解析失败时沿用已得到的地址和前缀
        }
        builder.addAddress(ipAddr, prefix).addRoute(route, 0);
    }
    public void configureDns(Builder builder, Map config) {
        // DNS
        try {
            Map dnsMap = (Map) config.get("dns");
            List<String> nameservers = (List<String>) dnsMap.get("default_nameserver");
            // An empty list falls back to the fixed server. A missing "dns" map or a wrong type
            // throws, and the catch adds the same fixed server.
            if (nameservers != null && !nameservers.isEmpty()) nameservers.forEach(builder::addDnsServer);
            else builder.addDnsServer("8.8.8.8");
        }catch (Exception exception){
            builder.addDnsServer("8.8.8.8");
        }
    }

    public void configureIpv4(Builder builder, Map config){
        String ipv4Address = (String) config.get("tunnel_ipv4_address");
        // With no IPv4 address in the config, the default address and /24 are used.
        addAddress(builder, ipv4Address, "198.18.0.1", 24, "0.0.0.0");
    }

    public void configureIpv6(Builder builder, Map config){
        Object ipv6Enabled = config.get("ipv6");
        // A missing "ipv6" leaves IPv6 out of the tunnel, as false does.
        if (Boolean.TRUE.equals(ipv6Enabled)) {
            // Only a JSON true is accepted. A string "true" does not enable IPv6.
            String ipv6Address = (String) config.get("tunnel_ipv6_address");
            addAddress(builder, ipv6Address, "fd6e:a81b:704f:1211::1",64, "::");
        }
    }





    /**
     * 进程保护服务
     * 监听clash内核发过来的socket，对收到的描述符执行protect
     * 并回写结果（0表示成功，1表示失败）
     */
    public final void startProtectServer() {
        // This is the same path that buildConfig puts into the config as vpn_protect_path.
        File protectPath = new File(this.configDir + File.separator + "vpn_protect_path");
        this.protectServer = new LocalSocketListener("TrafficMonitor-" + protectPath.getName(), protectPath) {
            // The buffer is shared by every accepted connection. Its contents are never read,
            // because only the received descriptor is used.
            public final byte[] buffer = new byte[16];

            @Override
            public void onAccept(LocalSocket localSocket) {
                try {
                    InputStream inputStream = localSocket.getInputStream();
                    OutputStream outputStream = localSocket.getOutputStream();
                    // The sent descriptor arrives as ancillary data, so the read must happen
                    // before it can be fetched. Only the first descriptor is used. At end of
                    // stream nothing is answered.
                    if (inputStream.read(this.buffer) != -1) {
                        FileDescriptor fileDescriptor = localSocket.getAncillaryFileDescriptors()[0];
                        int fd = FileDescriptorUtils.getFd(fileDescriptor);
                        // VpnService.protect sends this socket's traffic around the tunnel, so the
                        // core's own connections do not loop back through it.
                        boolean result = MyVpnService.this.protect(fd);
                        // Closes this process's copy of the descriptor; the core keeps its own.
                        Os.close(fileDescriptor);
                        int code = result ? 0 : 1;
                        // The reply is one byte: 0 if protect succeeded, 1 if it failed.
                        outputStream.write(code);
                    }
                } catch (Exception exception) {
                    // 出错时只关闭连接
                } finally {
                    try{
                        localSocket.close();
                    }catch (IOException ioException){
                        ioException.printStackTrace();
                    }
                }
            }
        };
        this.protectServer.start();
    }


    public void startCore(Map config) {
        // The number must be read before detachFd. After detachFd, closing the descriptor is up to
        // closeFd.
        this.tunFd = this.tunDescriptor.getFd();
        // 调用detachFd()方法来告诉系统不要自动管理文件描述符的关闭操作。当指定文件描述的被垃圾回收后，并不会连带关闭文件描述符。
        this.tunDescriptor.detachFd();
        // 获取处理后的配置,内部包含tun_fd和保护服务的sock路径vpn_protect_path
        String configStr = this.buildConfig(config);
        // The native startup runs on its own thread so this method returns at once. Its int result
        // is not read here.
        new Thread(()->  NetSpeedUtils.NativeLibLoader.getInstance(this).netspeed_startup(NetSpeedUtils.RUNTIME_ID, configDir, configStr,secretKey)).start();
        // The started state is reported right away, without waiting for the core thread to finish
        // starting up.
        handler.sendEmptyMessage(msgStarted);
    }

    /**
     * 停止保护监听服务
     */
    public final void stopProtectServer() {
        if (protectServer != null) {
            protectServer.shutdown();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only one Handler is created for the life of the service.
        if(handler == null){
            handler = new Handler(this);
        }
        // A service launched with startForegroundService must call startForeground soon, so the
        // notification is posted as soon as the service is created.
        handler.sendEmptyMessage(msgForeground);
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String rootPath = this.getFilesDir().getAbsolutePath();
        // The path is recomputed on every command, before any action uses it: the app's files
        // directory, then config, then clash.
        configDir =  rootPath + File.separator+ "config" + File.separator + "clash";
        if (intent != null && "com.android.netspeed.STOP".equals(intent.getAction())) {
            // 停止
            this.stopVpn();
            // NOT_STICKY stops the system from recreating the service after a stop. A null or
            // unknown intent also gets NOT_STICKY.
            return START_NOT_STICKY;
        }else if(intent != null && "com.android.netspeed.RESTART".equals(intent.getAction())){
            this.restart(intent.getStringExtra("config"));
            return START_STICKY;
        }else if(intent != null && "com.android.netspeed.RELOAD".equals(intent.getAction())){
            this.reload(intent.getStringExtra("config"));
            return START_STICKY;
        }
        else if (intent != null && "com.android.netspeed.START".equals(intent.getAction())) {
            String secret = intent.getStringExtra("secret");
            String offset = intent.getStringExtra("offset");
            this.secretKey =  secret == null ? "" : secret;
            this.iv = offset == null ? "" : offset;
            this.foregroundNotifyMsg = intent.getStringExtra("foregroundNotifyMsg");
            // A START while a tunnel is up replaces it, as RESTART does.
            if (this.tunDescriptor != null) this.restart(intent.getStringExtra("config"));
            else this.startVpn(intent.getStringExtra("config"));
            return START_STICKY;
        }
        return START_NOT_STICKY;
    }

    public final void stopNetSpeed() {
        Log.d(logTag, "netspeed_shutdown");
        try {
            // The core is addressed by the same RUNTIME_ID used at startup and reload. An
            // exception is logged so stopVpn can still go on.
            boolean isStop = NetSpeedUtils.NativeLibLoader.getInstance(this).netspeed_shutdown(NetSpeedUtils.RUNTIME_ID);
            Log.d("netspeed", "stop---" + isStop);
        }catch (Exception exception){
            Log.e("netspeed", "stopNetSpeed---error"+exception.getMessage());
        }
    }

    public final void stopVpn() {

        // The core is stopped first, then the descriptor it used is closed, and the protect socket
        // is closed last.
        this.stopNetSpeed();
        this.closeFd();
        this.stopProtectServer();
        try {
           if(tunDescriptor != null){
               this.tunDescriptor.close();
               this.tunDescriptor = null;
           }
        } catch (Exception e) {
            Log.e("netspeed","zga_vpn exception : " + e.getMessage());
        }
        VpnStateNotifier.getInstance().notifyStopped();
        // Passing true also removes the notification.
        stopForeground(true);
    }



    public final void startForegroundNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        String id = "NetSpeedVpn";
        // Creating a channel that already exists does not make a duplicate, so this can run on
        // every message.
        NotificationChannel notificationChannel = new NotificationChannel(id, id, NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification notification = new Notification.Builder(this, id).setContentText(foregroundNotifyMsg).build();
        // The fixed id 1 makes each call replace the same notification.
        startForeground(1, notification);
    }
}
