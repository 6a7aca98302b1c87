/*
 * Listens on a filesystem-namespace unix socket at the given path. Inside run it creates the
 * parent folders, deletes any stale file at the path so bind can succeed, and then accepts
 * connections one at a time. Each connection goes to onAccept on this thread before the next
 * accept. shutdown clears the running flag, closes both sockets and deletes the file, and an
 * IOException raised after that is not logged.
 */
package socket;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * A thread that listens on a unix socket at a file and hands each connection to onAccept until
 * shutdown.
 */
public abstract class LocalSocketListener extends Thread {
    private final File file;
    private final LocalSocket socket = new LocalSocket();
    private volatile LocalServerSocket serverSocket;
    private volatile boolean running = true;

    public LocalSocketListener(String name, File file) {
        super(name);
        this.file = file;
    }

    public abstract void onAccept(LocalSocket localSocket);

    @Override
    public void run() {
        try {
            file.getParentFile().mkdirs();
            file.delete();
            socket.bind(new LocalSocketAddress(file.getAbsolutePath(), LocalSocketAddress.Namespace.FILESYSTEM));
            serverSocket = new LocalServerSocket(socket.getFileDescriptor());
            while (running) {
                // A slow onAccept delays the next accept, because both run on this one thread.
                onAccept(serverSocket.accept());
            }
        } catch (IOException e) {
            if (running) {
                Log.e(getName(), "listener ended: " + e.getMessage());
            }
        }
    }

    public void shutdown() {
        running = false;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            socket.close();
        } catch (IOException e) {
            Log.e(getName(), "close failed: " + e.getMessage());
        }
        file.delete();
    }
}
