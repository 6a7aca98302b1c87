/*
 * JNA binding to the native netspeed library. The nested loader builds one shared instance on
 * first use. Calls that act on the running core pass the fixed RUNTIME_ID.
 */
package com.example.netspeed_lib_android;

import android.content.Context;
import android.util.Log;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface NetSpeedUtils extends Library {

    /**
     * The id passed to startup, reload and shutdown, so each call targets the same native runtime.
     */
    int RUNTIME_ID = 10000;
    String JNA_LIBRARY_NAME = "netspeed";

    abstract class NativeLibLoader {
    public static NetSpeedUtils instance;

    public static NetSpeedUtils getInstance(Context context) {
        if (instance == null) {
            try {
                // The library is loaded by name first.
                System.loadLibrary(JNA_LIBRARY_NAME);
                instance = Native.load(JNA_LIBRARY_NAME, NetSpeedUtils.class);
            } catch (UnsatisfiedLinkError error) {
                // On failure it is loaded by full path, such as nativeLibraryDir plus
                // "/libnetspeed.so". An error from this second load is not caught.
                String libPath = context.getApplicationInfo().nativeLibraryDir + "/lib" + JNA_LIBRARY_NAME + ".so";
                Log.e("NetSpeedUtils", "System.loadLibrary failed, fallback to " + libPath, error);
                instance = Native.load(libPath, NetSpeedUtils.class);
            }
        }
        return instance;
    }
}

    String  netspeed_version();
    int netspeed_startup(int id, String homeDir, String configStr, String psw);

    boolean netspeed_reload( int id,String configStr, String psw);

    boolean netspeed_shutdown(int id);


   void  netspeed_close_fd( int fd);
}
